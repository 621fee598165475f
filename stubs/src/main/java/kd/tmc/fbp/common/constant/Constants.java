// Stand-in for the treasury common library (kd.tmc.fbp), written from its callers.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * Shared constants.
 */
public class Constants {
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
