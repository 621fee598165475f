// Stand-in for the treasury common library (kd.tmc.fbp), written from its callers.
package kd.tmc.fbp.common.helper.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

/**
 * Market data read from the forex quote records (md_forexquote).
 */
public class MarketDataServiceHelper {

    /**
     * The quote row for the pair or its inverse, in the row's own direction; null when the quote
     * has neither.
     */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(Long quoteId, String pair, Date date, Object x) {
        String[] currencies = pair.split("/");
        String inversePair = currencies[1] + "/" + currencies[0];
        DynamicObject quote = BusinessDataServiceHelper.loadSingle(quoteId, "md_forexquote");
        for (DynamicObject row : quote.getDynamicObjectCollection("entryentity")) {
            String fxquote = row.getString("fxquote");
            if (pair.equals(fxquote) || inversePair.equals(fxquote)) {
                return new ForexQuoteInfo(fxquote, row.getBigDecimal("buyprice"), row.getBigDecimal("sellprice"));
            }
        }
        return null;
    }
}
