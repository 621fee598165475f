/*
 * Binds the shared paged conversion to exchange-rate drafts: rows link through exratedraft,
 * balances take draftcreatedate, and extraction always saves.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import kd.tmc.mrm.business.service.integrate.draft.common.DraftDataGetHandler;

/**
 * 汇率底稿数据源处理类
 */
public class ExRateDataGetHandler extends DraftDataGetHandler {

    public ExRateDataGetHandler() {
        super("exratedraft", "draftcreatedate");
    }

    public int doExtract() {
        return dataGet(true);
    }
}
