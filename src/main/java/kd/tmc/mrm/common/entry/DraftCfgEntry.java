/*
 * Immutable config of one data source. The handler passes ruleId to ConvertServiceHelper, picks
 * the paginator and convert branch by sourceEntity, writes sourceBillNumber to each row's billtype
 * and deletes by it on update, and logs by sourceId.
 */
package kd.tmc.mrm.common.entry;

/**
 * 底稿取数配置项：一个数据源及其转换规则
 */
public class DraftCfgEntry {

    private final Long sourceId;
    private final String sourceBillNumber;
    private final String sourceEntity;
    private final String targetEntity;
    private final String ruleId;

    public DraftCfgEntry(Long sourceId, String sourceBillNumber, String sourceBillName, String sourceEntity,
                         String targetEntity, String ruleId) {
        this.sourceId = sourceId;
        this.sourceBillNumber = sourceBillNumber;
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.ruleId = ruleId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getRuleId() {
        return ruleId;
    }
}
