/*
 * Immutable result of SectionCfgModel.get: the matched section's index, or -1 with a null desc
 * past every section end.
 */
package kd.tmc.mrm.common.model.section;

/**
 * 区间匹配结果：区间序号（无匹配为 -1）及区间描述
 */
public class MatchResult {

    private final int index;
    private final String desc;

    public MatchResult(int index, String desc) {
        this.index = index;
        this.desc = desc;
    }

    public int getIndex() {
        return index;
    }

    public String getDesc() {
        return desc;
    }
}
