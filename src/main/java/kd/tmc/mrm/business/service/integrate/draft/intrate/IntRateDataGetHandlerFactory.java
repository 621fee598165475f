/*
 * Returns a new IntRateDataGetHandler on each call, whatever the cfg; initContext must follow.
 */
package kd.tmc.mrm.business.service.integrate.draft.intrate;

import kd.tmc.mrm.common.entry.DraftCfgEntry;

/**
 * 利率底稿数据源处理类工厂：每个数据源一个处理类
 */
public class IntRateDataGetHandlerFactory {

    public static IntRateDataGetHandler createDraftDataGetHandler(DraftCfgEntry cfg) {
        return new IntRateDataGetHandler();
    }
}
