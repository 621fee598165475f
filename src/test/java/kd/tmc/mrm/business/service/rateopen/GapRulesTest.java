/*
 * Tests the interest-rate repricing gap model on rules.json, starting from gap bill 9501 with its
 * analysis object and subject system. saveDetails runs an analysis, tags and saves the details,
 * then reads every saved detail back as a map from subject plus section index to its sorted gap
 * amounts. The query test rebuilds the result table from those saved details, once per bill. Other
 * tests cover the errors for a draft without data, pairs without a quote and an empty sell price,
 * as well as the sensitivity analysis checks.
 */
package kd.tmc.mrm.business.service.rateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.business.service.sensitivityanalysis.SensitivityAnalysisService;

class GapRulesTest {

    /**
     * Bill 9501 is reloaded before each test. The first test changes its section config only in
     * memory.
     */
    private DynamicObject bill;

    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        DataStore.load(getClass().getResourceAsStream("/rules.json"));
        bill = BusinessDataServiceHelper.loadSingle(9501L, "mrm_gap_analysis");
    }

    private GapAnalysisModel model() {
        // Each call builds a fresh model from the current bill, so edits to the bill made between
        // calls are seen.
        return new GapAnalysisModel(bill, bill.getDynamicObject("analysisobj"), bill.getDynamicObject("subjectsystem"), "mrm");
    }

    private static Date d(String date) {
        return MainEntityType.parseDate(date);
    }

    private static String amounts(BigDecimal[] values) {
        // Zero becomes "0" whatever its scale, and other values drop trailing zeros, so 150.00
        // gives "150".
        return Arrays.stream(values).map(v -> v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(","));
    }

    private static void set(String entity, long id, String field, Object value) {
        DynamicObject obj = DataStore.find(entity, id);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /** Analyses the bill and saves its details for billId; gives subject and section to the sorted gap amounts. */
    private String saveDetails(long billId) {
        GapAnalysisModel analysed = model();
        analysed.analysis();
        // Each detail is tagged with billId before saving, so that one set of details can be saved
        // per bill.
        analysed.getGapAnalysisDetails().values().forEach(detail -> detail.set("srcbillid", billId));
        SaveServiceHelper.save(analysed.getGapAnalysisDetails().values().toArray(new DynamicObject[0]));
        TreeMap<String, String> gaps = new TreeMap<>();
        // This reads every saved detail, including those from earlier calls in the same test.
        for (DynamicObject detail : BusinessDataServiceHelper.load("mrm_gap_analysis_detail", "", new QFilter[0])) {
            // The key is the subject followed by the section index, so Deposits in section 1 gives
            // Deposits1. Amounts are sorted as strings and joined with +, and the TreeMap orders
            // the keys.
            gaps.put(detail.getString("subject") + detail.getInt("sectionindex"), detail.getDynamicObjectCollection("entryentity")
                    .stream().map(r -> r.getBigDecimal("gapamount").toPlainString()).sorted().collect(Collectors.joining("+")));
        }
        return gaps.toString();
    }

    private static String table(GapAnalysisModel query) {
        return query.getResultData().entrySet().stream().map(e -> e.getKey() + "=" + amounts(e.getValue()))
                .collect(Collectors.joining("; "));
    }

    @Test
    void flowPastABoundedLastSectionMakesNoDetail() {
        // Switching to section config 9202 and moving loan 6105's first cash flow to 2025-01-02 is
        // expected to leave no Loans detail at all.
        bill.set("sectioncfg", 9202L);
        DynamicObject loan = DataStore.find("mrm_rate_draft_data", 6105L);
        loan.getDynamicObjectCollection("capcashflowentry").get(0).set("capdate", d("2025-01-02"));
        SaveServiceHelper.save(new DynamicObject[] {loan});
        assertEquals("{Balances0=50.00, Deposits0=100.00, Deposits1=70.00+80.00}", saveDetails(9501L));
    }

    @Test
    void gapQueryConvertsSumsParentsAndAppliesTheBillsChoices() {
        saveDetails(9501L);
        GapAnalysisModel query = model();
        assertTrue(query.queryResult(bill, "mrm"));
        assertEquals("[S0, S1, S2]", Arrays.toString(query.getTitles()));
        // The numbers show each parent row as the sum of its children. Assets is 150 = 100 + 50 in
        // S0, Liabilities is the Loans row, and Book is Assets plus Liabilities, so -300 = 0 +
        // -300 in S2. The 净缺口 row equals Book.
        assertEquals("Book=150,150,-300; Assets=150,150,0; Deposits=100,150,0; Balances=50,0,0; Liabilities=0,0,-300; "
                + "Loans=0,0,-300; 净缺口=150,150,-300", table(query));

        // bill 9502 chooses Deposits and Loans, reference rate 21, CNY and USD, org 11: only deposit 6101 is left
        saveDetails(9502L);
        query = model();
        assertTrue(query.queryResult(BusinessDataServiceHelper.loadSingle(9502L, "mrm_gap_analysis"), "mrm"));
        assertEquals("Deposits=100,0,0; Loans=0,0,0; Assets=100,0,0; Liabilities=0,0,0; Book=100,0,0; 净缺口=100,0,0", table(query));
    }

    @Test
    void draftWithoutData() {
        DataStore.delete("mrm_rate_draft_data", new QFilter[0]);
        KDBizException e = assertThrows(KDBizException.class, () -> model().analysis());
        assertEquals("选择的分析对象无数据，重定价缺口计算为空，请重新选择分析对象。", e.getMessage());
    }

    @Test
    void pairsWithoutQuoteAreAllNamedAndNothingIsSaved() {
        set("mrm_rate_draft_data", 6102L, "currency", 4L);
        set("mrm_rate_draft_data", 6103L, "currency", 5L);
        // Draft data 6102 and 6103 now use currencies 4 and 5. The message below names them as
        // pairs with no quote method in quote FXQ.
        GapAnalysisModel model = model();
        KDBizException e = assertThrows(KDBizException.class, model::analysis);
        // The two pairs can appear in either order, joined by 、, so the check does not depend on
        // iteration order.
        assertTrue(e.getMessage().matches("货币对“(JPY/CNY、GBP/CNY|GBP/CNY、JPY/CNY)”在外汇报价“FXQ”中未设置报价方式，请先设置。"), e.getMessage());
        // The model's details are saved after the failure to show that none of them received rows.
        SaveServiceHelper.save(model.getGapAnalysisDetails().values().toArray(new DynamicObject[0]));
        for (DynamicObject detail : BusinessDataServiceHelper.load("mrm_gap_analysis_detail", "", new QFilter[0])) {
            assertTrue(detail.getDynamicObjectCollection("entryentity").isEmpty(), detail.getString("subject"));
        }
    }

    @Test
    void emptySellPriceOfAReportFirstQuote() {
        DynamicObject quote = DataStore.find("md_forexquote", 9301L);
        // This clears the sell price of the quote's second entry, which the expected message names
        // as the EUR/CNY pair.
        quote.getDynamicObjectCollection("entryentity").get(1).set("sellprice", null);
        SaveServiceHelper.save(new DynamicObject[] {quote});
        KDBizException e = assertThrows(KDBizException.class, () -> model().analysis());
        assertEquals("外汇报价【FXQ】中货币对为【EUR/CNY】的卖出价为空，请检查。", e.getMessage());
    }

    @Test
    void sensitivityNeedsADetailPerGapDetailAndAGapNotOlderThanItsDraft() {
        // A gap detail built by hand for Deposits in section 0, holding one row for draft data
        // 6101 dated 2023-12-01.
        DynamicObject gap = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis_detail");
        gap.set("subject", "Deposits");
        gap.set("sectionindex", 0);
        DynamicObject row = gap.getDynamicObjectCollection("entryentity").addNew();
        row.set("draftdata", 6101L);
        row.set("entrycurrency", 1L);
        row.set("amount", 100);
        row.set("gapamount", 100);
        row.set("gapdate", "2023-12-01");
        DynamicObject sen = BusinessDataServiceHelper.newDynamicObject("mrm_sensitivity_detail");
        sen.set("subject", "Deposits");
        sen.set("sectionindex", 1);
        DynamicObject[] gaps = {gap};
        DynamicObject[] sens = {sen};
        Runnable analysis = () -> SensitivityAnalysisService.analysis(new HashSet<>(), d("2024-01-01"), d("2024-12-31"), true, gaps, sens,
                null, 1L, "rate_shift", DataStore.find("bd_currency", 1L), DataStore.find("md_forexquote", 9301L));
        // With the sensitivity detail in section 1, nothing matches the gap detail's
        // Deposits/section 0, which gives the null-object error.
        assertEquals("sensitivity obj is null", assertThrows(KDBizException.class, analysis::run).getMessage());
        sen.set("sectionindex", 0);
        // Once the sections match, the next check fails instead, and its message asks for the gap
        // calculation to be redone because the analysis object was updated.
        assertEquals("所选的“重定价缺口分析”对象里的“存续业务分析对象”已更新，请先重新进行缺口计算，再进行敏感性分析。",
                assertThrows(KDBizException.class, analysis::run).getMessage());
    }
}
