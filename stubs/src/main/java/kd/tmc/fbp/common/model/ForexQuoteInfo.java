// Stand-in for the treasury common library (kd.tmc.fbp), written from its callers.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

/**
 * One currency pair's prices, in the pair's own direction.
 */
public class ForexQuoteInfo {

    private final String fxquote;
    private final BigDecimal buyPrice;
    private final BigDecimal sellPrice;

    public ForexQuoteInfo(String fxquote, BigDecimal buyPrice, BigDecimal sellPrice) {
        this.fxquote = fxquote;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
    }

    public String getFxquote() {
        return fxquote;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }
}
