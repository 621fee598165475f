/*
 * Binds the shared paged conversion to interest-rate drafts: rows link through ratedraft, balances
 * take draftcreatetime, and the caller chooses whether rows are saved.
 */
package kd.tmc.mrm.business.service.integrate.draft.intrate;

import kd.tmc.mrm.business.service.integrate.draft.common.DraftDataGetHandler;

/**
 * 利率底稿数据源处理类
 */
public class IntRateDataGetHandler extends DraftDataGetHandler {

    public IntRateDataGetHandler() {
        super("ratedraft", "draftcreatetime");
    }

    public int doDataGet(boolean save) {
        return dataGet(save);
    }
}
