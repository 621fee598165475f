/*
 * Builds sensitivity analysis rows from repricing gap analysis results. For each gap detail it
 * finds the sensitivity object with the same subject and section index and copies every gap entry
 * row onto it. For floating-rate rows whose gap date falls in the evaluation window, it also
 * computes interest before and after the rate shift from the scenario simulation. Amounts in
 * another currency are first converted into the report currency by exChangeAmount, which shares a
 * per-call quote cache with analysis and records pairs with no quote in tipPairs. The sensitivity
 * objects are changed in place.
 */
package kd.tmc.mrm.business.service.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static-only helper; the private constructor blocks instantiation.
 */
public class SensitivityAnalysisService {
    private SensitivityAnalysisService() {
    }

    /**
     * Returns true when no row passed the rate filter, so the caller can detect an empty interval.
     * It throws KDBizException when a gap detail has no matching sensitivity object or a floating
     * row's gap date lies before draftTime.
     */
    public static boolean analysis(Set<String> tipPairs, Date draftTime, Date evaluateEndDate, Boolean isContains,
                                   DynamicObject[] gapAnalysisDetails, DynamicObject[] senAnalysisDetails,
                                   ScenarioSimulationService scenarioSimulationService,
                                   Long scenarioSimulationId,
                                   String scenarioType,
                                   DynamicObject reportCurrency, DynamicObject forexQuote) {
        //区间标志 是否为空
        boolean isEmpty = true;

        // Lives only for this call, so each quote is fetched once per run however many rows share
        // a currency pair.
        Map<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new HashMap<>();
        // Formatted once because it goes into every calculated row's condition text.
        String evaluateEndDateStr = TcDateUtils.formatString(evaluateEndDate, "yyyy-MM-dd");
        for (DynamicObject gapAnalysisDetail : gapAnalysisDetails) {
            // Both subject and sectionindex must be equal; the first match wins, so later
            // duplicates in senAnalysisDetails receive no rows.
            DynamicObject sensitivityObj = Arrays.stream(senAnalysisDetails)
                    .filter(o -> o.get("subject").equals(gapAnalysisDetail.get("subject")) &&
                            o.get("sectionindex").equals(gapAnalysisDetail.get("sectionindex"))).findFirst().orElse(null);
            if (sensitivityObj == null) {
                throw new KDBizException("sensitivity obj is null");
            }
            sensitivityObj.set("scenariosimulationf7", scenarioSimulationId);

            DynamicObjectCollection entryEntity = gapAnalysisDetail.getDynamicObjectCollection("entryentity");
            for (DynamicObject gapAnalysisDetailRow : entryEntity) {
                DynamicObjectCollection sensitivityEntryEntity = sensitivityObj.getDynamicObjectCollection("entryentity");
                // A row is appended for every gap row, including rows the rate filter later skips.
                DynamicObject sensitivityDetailRow = sensitivityEntryEntity.addNew();
                sensitivityDetailRow.set("draftdata", gapAnalysisDetailRow.get("draftdata"));
                sensitivityDetailRow.set("entrycurrency", gapAnalysisDetailRow.get("entrycurrency"));
                sensitivityDetailRow.set("capcashflowno", gapAnalysisDetailRow.get("capcashflowno"));
                sensitivityDetailRow.set("date", gapAnalysisDetailRow.get("date"));
                sensitivityDetailRow.set("nextdate", gapAnalysisDetailRow.get("nextdate"));
                sensitivityDetailRow.set("amount", gapAnalysisDetailRow.get("amount"));
                sensitivityDetailRow.set("ruledesc", gapAnalysisDetailRow.get("ruledesc"));
                BigDecimal gapAmount;
                // Currencies are compared by primary key; converted amounts are rounded to 2
                // decimals, while same-currency amounts keep their own scale.
                if (!reportCurrency.getPkValue().equals(gapAnalysisDetailRow.getDynamicObject("entrycurrency").getPkValue())) {
                    //折算为本币
                    gapAmount = exChangeAmount(tipPairs, forexQuoteCache, gapAnalysisDetailRow.getDynamicObject("entrycurrency").getString("number"), reportCurrency.getString("number"), forexQuote, gapAnalysisDetailRow.getBigDecimal("amount")).setScale(2, RoundingMode.HALF_UP);
                } else {
                    gapAmount = gapAnalysisDetailRow.getBigDecimal("amount");
                }
                // Only the sign of gapamount is used; the stored value is the row amount
                // (converted), negated when the gap is negative.
                if (gapAnalysisDetailRow.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) < 0) {
                    gapAmount = gapAmount.negate();
                }
                sensitivityDetailRow.set("gapamount", gapAmount);
                sensitivityDetailRow.set("datatype", gapAnalysisDetailRow.get("datatype"));
                sensitivityDetailRow.set("viewdraftdata", ResManager.loadKDString("查看", "SensitivityAnalysisService_9", "tmc-mrm-business", new Object[0]));

                Date gapDate = gapAnalysisDetailRow.getDate("gapdate");
                String rateType = gapAnalysisDetailRow.getDynamicObject("draftdata").getString("ratetype");
                // Only floating-rate rows with a gap date that is not null, not equal to draftTime
                // and before evaluateEndDate (or on it, when isContains) go on to the rate
                // calculation. Skipped rows keep the copied fields set above but get no condition
                // or amounts.
                if (!RateTypeEnum.FLOAT.getValue().equals(rateType) ||
                        gapDate == null || (!isContains || gapDate.compareTo(evaluateEndDate) > 0) &&
                        (isContains || gapDate.compareTo(evaluateEndDate) >= 0) ||
                        gapDate.compareTo(draftTime) == 0) {
                    continue;
                }
                // Reached only when gapDate differs from draftTime, so an earlier date means the
                // gap data is older than the draft and the whole run stops.
                if (gapDate.compareTo(draftTime) < 0) {
                    //所选的“重定价缺口分析”对象里的“存续业务分析对象”已更新，请先重新进行缺口计算，再进行敏感性分析。
                    throw new KDBizException(ResManager.loadKDString("所选的“重定价缺口分析”对象里的“存续业务分析对象”已更新，请先重新进行缺口计算，再进行敏感性分析。",
                            "SensitivityAnalysisService_8", "tmc-mrm-business", new Object[0]));
                }
                // Set on the first row that reaches the calculation; it is never reset.
                isEmpty = false;
                DynamicObject referenceRate = gapAnalysisDetailRow.getDynamicObject("draftdata").getDynamicObject("referencerate");
                // The date is truncated to the day, and a null id is passed when the draft has no
                // reference rate.
                Map<String, Object> rateInfo = scenarioSimulationService.getRate(TcDateUtils.truncateDate(gapDate), referenceRate != null ? referenceRate.getLong("id") : null);

                // Missing rate data counts as zero, which yields zero before and after amounts for
                // the row.
                BigDecimal beforeRate = rateInfo.get("before_rate") != null ? (BigDecimal) rateInfo.get("before_rate") : BigDecimal.ZERO;
                BigDecimal bp = rateInfo.get("bp") != null ? (BigDecimal) rateInfo.get("bp") : BigDecimal.ZERO;
                // Rates are in percent and bp is basis points, so 100 bp adds 1; e.g. before 3 and
                // bp 50 give after 3.5.
                BigDecimal afterRate = beforeRate.add(bp.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP));

                String calcParam = ResManager.loadKDString("计息起点:%s", "SensitivityAnalysisService_1", "tmc-mrm-business", new Object[]{TcDateUtils.formatString(gapDate, "yyyy-MM-dd") + "; \n"});
                calcParam += ResManager.loadKDString("计息终点:%s", "SensitivityAnalysisService_2", "tmc-mrm-business", new Object[]{evaluateEndDateStr + "; \n"});
                // Interest-change scenarios show only the bp shift in the text, not the before and
                // after rates.
                if (!ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType)) {
                    calcParam += ResManager.loadKDString("变动前利率:%s", "SensitivityAnalysisService_3", "tmc-mrm-business", new Object[]{beforeRate.stripTrailingZeros().toPlainString() + "%; \n"});
                    calcParam += ResManager.loadKDString("变动后利率:%s", "SensitivityAnalysisService_4", "tmc-mrm-business", new Object[]{afterRate.stripTrailingZeros().toPlainString() + "%; \n"});
                }
                calcParam += ResManager.loadKDString("利率变动:%s", "SensitivityAnalysisService_5", "tmc-mrm-business", new Object[]{bp.stripTrailingZeros().toPlainString() + "bp; \n"});
                if (rateInfo.get("yield_curve") != null) {
                    calcParam += ResManager.loadKDString("收益率曲线:%s", "SensitivityAnalysisService_6", "tmc-mrm-business", new Object[]{rateInfo.get("yield_curve") + "; \n"});
                }
                if (rateInfo.get("ref_rate") != null) {
                    calcParam += ResManager.loadKDString("参考利率:%s", "SensitivityAnalysisService_7", "tmc-mrm-business", new Object[]{rateInfo.get("ref_rate") + "; \n"});
                }
                String basisStr = gapAnalysisDetailRow.getDynamicObject("draftdata").getString("basis");
                // A blank basis falls back to Actual_360; a non-blank value must be an exact
                // BasisEnum constant name or valueOf throws IllegalArgumentException.
                BasisEnum basis = EmptyUtil.isNoEmpty(basisStr) ? BasisEnum.valueOf(basisStr) : BasisEnum.Actual_360;
                // Period factor between the gap date and the evaluation end, multiplied into both
                // interest amounts below.
                BigDecimal yrBasis = TermHelper.getBaseBasis(gapDate, evaluateEndDate, basis, null);

                // Converted from percent to decimal only after the condition text is built, so the
                // text keeps percent values.
                beforeRate = beforeRate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
                afterRate = afterRate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
                sensitivityDetailRow.set("condition", calcParam);
                // Example: gapAmount 1000000, rates 0.03 and 0.035, yrBasis 0.5 give 15000.00
                // before and 17500.00 after.
                BigDecimal beforeAmount = gapAmount.multiply(beforeRate).multiply(yrBasis);
                BigDecimal afterAmount = gapAmount.multiply(afterRate).multiply(yrBasis);
                beforeAmount = beforeAmount.setScale(2, RoundingMode.HALF_UP);
                afterAmount = afterAmount.setScale(2, RoundingMode.HALF_UP);
                sensitivityDetailRow.set("beforeamount", beforeAmount);
                sensitivityDetailRow.set("afteramount", afterAmount);
                // Uses the already-rounded amounts, so changeamt equals the difference of the
                // stored values (2500.00 in the example above).
                sensitivityDetailRow.set("changeamt", afterAmount.subtract(beforeAmount));
            }
        }
        return isEmpty;
    }

    /**
     * Converts amount from billCurrency to reportCurrency with the quote held in forexQuote. Pairs
     * are keyed as "BILL/REPORT" or the reverse, and whichever direction the quote uses decides
     * whether to divide or multiply.
     */
    private static BigDecimal exChangeAmount(Set<String> tipPairs, Map<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache,
                                             String billCurrency, String reportCurrency, DynamicObject forexQuote, BigDecimal amount) {
        String pair = billCurrency + "/" + reportCurrency;
        String inversePair = reportCurrency + "/" + billCurrency;

        String fxQuote;
        BigDecimal sellPrice, buyPrice;
        // Both directions are checked because a fetched quote is cached under the fxquote the
        // service returns, which may be the inverse pair.
        if (forexQuoteCache.containsKey(pair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(pair);
            fxQuote = pair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else if (forexQuoteCache.containsKey(inversePair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(inversePair);
            fxQuote = inversePair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else {
            // Asked for bill/report; the returned fxquote decides which way the rate is applied.
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            // With no quote, the pair is reported once in tipPairs and cached as 1/1, so later
            // rows of the same pair also return their amount unconverted without being reported
            // again.
            if (info == null) {
                tipPairs.add(pair);
                forexQuoteCache.put(pair, Pair.of(BigDecimal.ONE, BigDecimal.ONE));
                return amount;
            }
            fxQuote = info.getFxquote();
            sellPrice = info.getSellPrice();
            buyPrice = info.getBuyPrice();
            forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
        }
        // A quote starting with the report currency is REPORT/BILL, so the amount is divided by
        // the sell price; e.g. 100 at a sell price of 0.14 gives 714.2857142857.
        if (fxQuote.startsWith(reportCurrency)) {
            if (EmptyUtil.isEmpty(sellPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("外汇报价【%1s】中货币对为【%2s】的卖出价为空，请检查。", "SensitivityAnalysisService_10", "tmc-mrm-business", new Object[0]), forexQuote.get("number"), pair));
            }
            return amount.divide(sellPrice, 10, RoundingMode.HALF_UP);
        }
        // A BILL/REPORT quote multiplies by the buy price; e.g. 100 at a buy price of 7.1 gives
        // 710, and the caller then rounds to 2 decimals.
        return amount.multiply(buyPrice);
    }

}
