/*
 * Returns a new ExRateDataGetHandler on each call, whatever the cfg; initContext must still be
 * called before doExtract.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate;

import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetHandler;
import kd.tmc.mrm.common.entry.DraftCfgEntry;

/**
 * 汇率底稿数据源处理类工厂：每个数据源一个处理类
 */
public class ExRateDataGetHandlerFactory {

    public static ExRateDataGetHandler createDraftDataGetHandler(DraftCfgEntry cfg) {
        return new ExRateDataGetHandler();
    }
}
