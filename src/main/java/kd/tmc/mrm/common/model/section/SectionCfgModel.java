package kd.tmc.mrm.common.model.section;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * 区间配置模型：按基准日把日期映射到区间。
 * Row i covers (base + term(i-1), base + term(i)]; the first row starts at the base date, and a
 * row without term (0) is open-ended.
 */
public class SectionCfgModel {

    private final Date baseDate;
    private final String[] titles;
    /** End date of each section, null when open-ended. */
    private final Date[] ends;
    private final String[] descs;

    public SectionCfgModel(DynamicObject sectionCfg, Date baseDate) {
        this(sectionCfg, baseDate, true);
    }

    public SectionCfgModel(DynamicObject sectionCfg, Date baseDate, boolean buildDesc) {
        DynamicObjectCollection rows = sectionCfg.getDynamicObjectCollection("sectionentry");
        this.baseDate = baseDate;
        this.titles = new String[rows.size()];
        this.ends = new Date[rows.size()];
        this.descs = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            titles[i] = row.getString("sectionname");
            int term = row.getInt("term");
            if (term != 0) {
                ends[i] = addTerm(baseDate, term, row.getString("termunit"));
            }
            if (buildDesc) {
                Date start = i == 0 ? baseDate : ends[i - 1];
                descs[i] = titles[i] + ": " + TcDateUtils.formatString(start, "yyyy-MM-dd") + " ~ "
                        + (ends[i] == null ? "" : TcDateUtils.formatString(ends[i], "yyyy-MM-dd"));
            }
        }
    }

    public String[] getSectionTitles() {
        return titles;
    }

    /**
     * The first section whose end is on or after the date; a missing date or one before the base
     * date falls in the first section, and a date after every end gives -1.
     */
    public MatchResult get(Date date) {
        if (date == null || date.before(baseDate)) {
            return new MatchResult(0, descs[0]);
        }
        for (int i = 0; i < ends.length; i++) {
            if (ends[i] == null || !date.after(ends[i])) {
                return new MatchResult(i, descs[i]);
            }
        }
        return new MatchResult(-1, null);
    }

    private static Date addTerm(Date date, int term, String unit) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add("y".equals(unit) ? Calendar.YEAR : "m".equals(unit) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, term);
        return cal.getTime();
    }
}
