/*
 * Runs end-to-end jobs against a data store reloaded from jobs.json before each test. The jobs are
 * interest and exchange-rate draft fetches and updates, gap analysis and queries, exchange-rate
 * exposure, and rate sensitivity. Most checks compare a sorted string, or amounts keyed by
 * subject@section, built by the helpers at the bottom. Amounts are compared by value with
 * compareTo. Several tests begin with a fetch or a saved gap analysis, because the models read
 * what those steps write.
 */
package kd.tmc.mrm.business.service;

import static kd.tmc.mrm.common.enums.ExecOpEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.exrate.ExRateDataGetService;
import kd.tmc.mrm.business.service.integrate.draft.intrate.IntRateDataGetService;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.business.service.sensitivityanalysis.SensitivityAnalysisService;
import kd.tmc.mrm.common.enums.*;
import kd.tmc.mrm.common.helper.OrgHelper;

/** One test per job of jobs.md on jobs.json: report currency CNY, sections ending on days 90, 180, 360. */
class JobsTest {

    /**
     * Parsed by the same call as the other relative dates in these tests, such as today+45, so all
     * expectations share one notion of today.
     */
    private static final Date TODAY = MainEntityType.parseDate("today");

    @BeforeEach
    void load() throws Exception {
        // Clearing first keeps rows saved by an earlier test, such as fetched draft data, out of
        // this one.
        DataStore.clear();
        try (InputStream in = JobsTest.class.getResourceAsStream("/jobs.json")) {
            DataStore.load(in);
        }
    }

    @Test
    void intRateFetch() {
        run(INRATEDRAFT_FETCH, 0L);
        // The fetch creates a new draft dated today, and one() fails unless exactly one such draft
        // exists.
        DynamicObject draft = one("mrm_rate_draft", "draftcreatetime", TODAY);
        // Rows fetched per data source id; 2 + 2 + 1 + 1 = 6, the total the log must report.
        String counts = "{5001=2, 5002=2, 5003=1, 5004=1}";
        assertDraft(draft, counts);
        assertEquals("{bei_bankbalance=1, cfm_loanbill_b_l=2, cim_deposit=2, ifm_accountbalance=1}",
                types("mrm_rate_draft_data", "ratedraft", draft.getPkValue()));
        // the open account's latest balance, as a flow on the draft date
        assertCashFlow(one("mrm_rate_draft_data", "billtype", "bei_bankbalance"), TODAY, "350000");
        DynamicObject inner = one("mrm_rate_draft_data", "billtype", "ifm_accountbalance");
        assertCashFlow(inner, TODAY, "120000");
        // Org 12 is the inner account's inneracctorg, set in the ifm_accountbalance branch of
        // convert.
        assertEquals(12L, inner.getLong("org"));
        assertLog("inrate_draft", "inratedraft_fetch", counts, 6);
        // The fetch points analysis object 8201 at the new draft, while 8202 keeps draft 8001.
        assertEquals(draft.getPkValue(), get("mrm_analysisobj", 8201L).getLong("draft"));
        assertEquals(8001L, get("mrm_analysisobj", 8202L).getLong("draft"));
    }

    @Test
    void intRateUpdate() {
        // Refetches only source 5002 into draft 8001; the handler deletes just that source's bill
        // type first, so rows of other bill types stay.
        run(INRATEDRAFT_UPDATE, 8001L, 5002L);
        assertDraft(get("mrm_rate_draft", 8001L), "{5002=2}");
        assertEquals("{cfm_loanbill_b_l=1, cim_deposit=2}", types("mrm_rate_draft_data", "ratedraft", 8001L));
        assertLog("inrate_draft", "inratedraft_update", "{5002=2}", 2);
    }

    @Test
    void exRateFetch() {
        run(EXRATEDRAFT_FETCH, 0L);
        DynamicObject draft = one("mrm_exrate_draft", "draftcreatedate", TODAY);
        // 2 + 1 + 2 + 2 = 7, the total the log must report.
        String counts = "{5001=2, 5003=1, 5005=2, 5006=2}";
        assertDraft(draft, counts);
        assertEquals("{bei_bankbalance=1, cfm_loanbill_b_l=2, lc_lettercredit=2, tm_forex=2}",
                types("mrm_exrate_draft_data", "exratedraft", draft.getPkValue()));
        assertCashFlow(one("mrm_exrate_draft_data", "billtype", "bei_bankbalance"), TODAY, "350000");
        // unaccepted: 100000 * 110% - 30000; 50000 - 5000 protested; LC3: 0
        assertCashFlow(one("mrm_exrate_draft_data", "billno", "LC1"), MainEntityType.parseDate("today+45"), "80000");
        assertCashFlow(one("mrm_exrate_draft_data", "billno", "LC2"), MainEntityType.parseDate("today+150"), "45000");
        assertLog("exrate_draft", "exratedraft_fetch", counts, 7);
        assertEquals(draft.getPkValue(), get("mrm_exrate_analysisobj", 8301L).getLong("draft"));
        assertEquals(8101L, get("mrm_exrate_analysisobj", 8302L).getLong("draft"));
    }

    @Test
    void exRateUpdate() {
        // Same check as intRateUpdate, applied to exchange-rate draft 8101 and source 5006.
        run(EXRATEDRAFT_UPDATE, 8101L, 5006L);
        assertDraft(get("mrm_exrate_draft", 8101L), "{5006=2}");
        assertEquals("{tm_forex=2}", types("mrm_exrate_draft_data", "exratedraft", 8101L));
        assertLog("exrate_draft", "exratedraft_update", "{5006=2}", 2);
    }

    @Test
    void gapAnalysis() {
        saveGap();
        // loan 1 reprices on day 100: its day-50 flow stays, its day-400 flow moves to day 100
        assertSums(find("mrm_gap_analysis_detail", "srcbillid", 9501L), d -> d.getDynamicObjectCollection("entryentity")
                        .stream().map(r -> r.getBigDecimal("gapamount")).reduce(BigDecimal.ZERO, BigDecimal::add),
                "Deposits@0=500000", "Deposits@2=800000", "Balances@0=470000", "Loans@0=-400000", "Loans@1=-600000",
                "Loans@2=-1420000");
    }

    @Test
    void gapQuery() {
        saveGap();
        DynamicObject bill = get("mrm_gap_analysis", 9501L);
        GapAnalysisModel model = gapModel(bill);
        // Worked through the expected rows: Balances column 1 = 470000 + 500000 (Deposits) + 0
        // (Other) − 400000 (Debts) = 570000. Assets = Deposits + Other + Balances = 970000, and
        // net gap = Assets + Debts = 970000 − 400000 = 570000.
        assertTrue(model.queryResult(bill, "mrm"));
        // Four titles: sections ending on days 90, 180 and 360, plus an open-ended last one.
        assertArrayEquals(new String[] {"0-90D", "90-180D", "180-360D", "360D+"}, model.getTitles());
        // an empty balance is the previous one plus the other subjects' previous gap; Other has no mapping
        assertRows(model.getResultData(), "Assets=970000,570000,770000,-650000", "Deposits=500000,0,800000,0",
                "Other=0,0,0,0", "Balances=470000,570000,-30000,-650000", "Debts=-400000,-600000,-1420000,0",
                "Loans=-400000,-600000,-1420000,0", "净缺口=570000,-30000,-650000,-650000");
    }

    @Test
    void exRateGap() {
        saveExRateGap();
        // Sums reportgapamount for each subject and section of bill 9601's details; a missing or
        // extra pair fails.
        assertSums(find("mrm_exrate_gap_detail", "srcbill", 9601L), d -> d.getBigDecimal("reportgapamount"),
                "FX buy@0=355000", "LC payable@0=-568000", "FX sell@1=-160000", "LC payable@1=-360000", "FX loans@1=-35500", "FX loans@2=-1420000");
    }

    @Test
    void exRateSensitivity() {
        // The exposure analysis reads the fetched exchange-rate draft, so the fetch runs first.
        run(EXRATEDRAFT_FETCH, 0L);
        ExRateGapAnalysisModel model = exRateModel(get("mrm_exrate_gap_analysis", 9601L));
        // In the expected rows FX assets equal FX buy, and FX debts = FX sell + LC payable + FX
        // loans (0 − 80000 + 0 = −80000). Net exposure = assets + debts (50000 − 80000 = −30000).
        assertTrue(model.analysis("mrm", 2L));
        assertRows(model.getResultData(), "FX assets=50000,0,0", "FX buy=50000,0,0", "FX debts=-80000,-5000,-200000",
                "FX sell=0,0,0", "LC payable=-80000,0,0", "FX loans=0,-5000,-200000", "净敞口=-30000,-5000,-200000");
    }

    @Test
    void exRateQuery() {
        saveExRateGap();
        DynamicObject bill = get("mrm_exrate_gap_analysis", 9601L);
        ExRateGapAnalysisModel model = exRateModel(bill);
        // Currencies come from the bill's multi-select rows through fbasedataid.
        Set<Long> currencies = bill.getDynamicObjectCollection("currency").stream()
                .map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        // If the bill lists orgs, OrgHelper returns their ids and skips the permission lookup.
        assertTrue(model.queryResult(currencies, OrgHelper.getPermOrgIds(bill.getDynamicObject("orgview"),
                bill.getDynamicObjectCollection("orgs"), null, "mrm", "mrm_exrate_gap_analysis"), bill.getPkValue()));
        // the bill's USD flows of org 12: the loan's interest and principal
        assertRows(model.getResultData(), "FX assets=0,0,0", "FX buy=0,0,0", "FX debts=0,-5000,-200000", "FX sell=0,0,0",
                "LC payable=0,0,0", "FX loans=0,-5000,-200000", "净敞口=0,-5000,-200000");
    }

    @Test
    void sensitivity() {
        saveGap();
        Map<String, DynamicObject> rows = sensitivityRows("today+365", false);
        // floating rows: gap x rate x days to the end / basis; day 100 takes the rate that starts on day 100
        assertEquals("[Deposits@0, Loans@0, Loans@1, Loans@2]", rows.keySet().toString());
        // Every expected row satisfies changeamt = afteramount − beforeamount, e.g. 8356.16 −
        // 8773.97 = −417.81 and −5127.78 − (−5384.17) = 256.39.
        assertAmounts(rows.get("Deposits@0"), "500000", "8773.97", "8356.16", "-417.81");
        assertAmounts(rows.get("Loans@0"), "-400000", "-12075.00", "-12950.00", "-875.00");
        assertAmounts(rows.get("Loans@1"), "-600000", "-15458.33", "-17666.67", "-2208.34");
        assertAmounts(rows.get("Loans@2"), "-1420000", "-5384.17", "-5127.78", "256.39");
    }

    @Test
    void sensitivityTakesAGapOnTheEndDateOnlyWithContains() {
        saveGap();
        // Day 300 falls inside the 180–360D section, so Loans@2 is kept only when contains is
        // true.
        assertEquals("[Deposits@0, Loans@0, Loans@1]", sensitivityRows("today+300", false).keySet().toString());
        assertEquals("[Deposits@0, Loans@0, Loans@1, Loans@2]", sensitivityRows("today+300", true).keySet().toString());
    }

    /** The sensitivity rows with amounts, by subject@section, of bill 9501 under scenario 9401. */
    private static Map<String, DynamicObject> sensitivityRows(String endDate, boolean contains) {
        DynamicObject bill = get("mrm_gap_analysis", 9501L);
        DynamicObject scenario = get("mrm_scenariosimulation", 9401L);
        DynamicObject[] gaps = find("mrm_gap_analysis_detail", "srcbillid", 9501L);
        // One blank sensitivity detail per gap detail, carrying the same subject and section, for
        // the service to fill.
        DynamicObject[] sens = new DynamicObject[gaps.length];
        for (int i = 0; i < gaps.length; i++) {
            sens[i] = BusinessDataServiceHelper.newDynamicObject("mrm_sensitivity_detail");
            sens[i].set("subject", gaps[i].get("subject"));
            sens[i].set("sectionindex", gaps[i].get("sectionindex"));
        }
        Set<String> tipPairs = new HashSet<>();
        Date draftTime = bill.getDynamicObject("analysisobj").getDynamicObject("draft").getDate("draftcreatetime");
        assertFalse(SensitivityAnalysisService.analysis(tipPairs, draftTime, MainEntityType.parseDate(endDate), contains, gaps, sens,
                new ScenarioSimulationService(scenario), 9401L, scenario.getString("scenariotype"), bill.getDynamicObject("reportcurrency"),
                bill.getDynamicObject("forexquote")));
        // The analysis must record no tip pairs for this fixture.
        assertTrue(tipPairs.isEmpty());
        Map<String, DynamicObject> rows = new TreeMap<>();
        for (DynamicObject detail : sens) {
            for (DynamicObject row : detail.getDynamicObjectCollection("entryentity")) {
                // Only filled rows count, and a later filled row with the same key replaces an
                // earlier one; the TreeMap sorts keys, so keySet prints them in name order.
                if (row.get("beforeamount") != null) {
                    rows.put(detail.getString("subject") + "@" + detail.getInt("sectionindex"), row);
                }
            }
        }
        return rows;
    }

    private static void run(ExecOpEnum op, long draftId, Long... sources) {
        // Passing no sources gives null sourceIds, which DraftCfgParser reads as every source.
        DataGetParam param = new DataGetParam("t", draftId, sources.length == 0 ? null : Arrays.asList(sources), ExecTypeEnum.MANUAL, op);
        // Exchange-rate ops are the ones whose value starts with ex; every other op runs the
        // interest service.
        if (op.getValue().startsWith("ex")) {
            new ExRateDataGetService().execute(param);
        } else {
            new IntRateDataGetService().execute(param);
        }
    }

    private static GapAnalysisModel gapModel(DynamicObject bill) {
        return new GapAnalysisModel(bill, bill.getDynamicObject("analysisobj"), bill.getDynamicObject("subjectsystem"), "mrm");
    }

    /** A fetch, then the bill's analysis, its details saved as Runner does. */
    private static void saveGap() {
        run(INRATEDRAFT_FETCH, 0L);
        GapAnalysisModel model = gapModel(get("mrm_gap_analysis", 9501L));
        model.analysis();
        save(model.getGapAnalysisDetails().values(), "srcbillid", 9501L);
    }

    private static ExRateGapAnalysisModel exRateModel(DynamicObject bill) {
        return new ExRateGapAnalysisModel(bill.getDynamicObject("forexquote"), bill.getDynamicObject("analysisobj"),
                bill.getDynamicObject("subjectsystem"), bill.getDynamicObject("sectioncfg"), bill.getDynamicObject("reportcurrency"));
    }

    private static void saveExRateGap() {
        run(EXRATEDRAFT_FETCH, 0L);
        ExRateGapAnalysisModel model = exRateModel(get("mrm_exrate_gap_analysis", 9601L));
        model.analysis("mrm");
        assertTrue(model.getTipPairs().isEmpty());
        save(model.getGapAnalysisDetails().values(), "srcbill", 9601L);
    }

    private static void save(Collection<DynamicObject> details, String billField, long billId) {
        // Each detail is linked to its bill through the given field before one batch save.
        details.forEach(d -> d.set(billField, billId));
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    private static DynamicObject get(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObject[] find(String entity, String prop, Object value) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter(prop, "=", value).toArray());
    }

    private static DynamicObject one(String entity, String prop, Object value) {
        DynamicObject[] found = find(entity, prop, value);
        // The entity name becomes the failure message.
        assertEquals(1, found.length, entity);
        return found[0];
    }

    private static String counts(DynamicObject obj, String prefix) {
        Map<Long, Integer> counts = new TreeMap<>();
        // Draft rows use the datasource and count fields, log rows e_datasource and e_count; the
        // TreeMap keeps ids ascending so the string is stable.
        obj.getDynamicObjectCollection("entryentity").forEach(row -> counts.put(row.getLong(prefix + "datasource"), row.getInt(prefix + "count")));
        return counts.toString();
    }

    private static String types(String entity, String draftField, Object draftId) {
        return Arrays.stream(find(entity, draftField, draftId)).collect(Collectors.groupingBy(
                d -> d.getDynamicObject("billtype").getPkValue(), TreeMap::new, Collectors.counting())).toString();
    }

    private static void assertDraft(DynamicObject draft, String counts) {
        assertEquals("finish", draft.getString("draftstatus"));
        assertEquals(counts, counts(draft, ""));
    }

    private static void assertLog(String objType, String op, String counts, int total) {
        DynamicObject log = one("mrm_rate_draft_log", "execobjtype", objType);
        assertEquals(op, log.getString("execop"));
        assertEquals("successful", log.getString("execstatus"));
        // The log text must show the total between 【 and 】, e.g. 【6】.
        assertTrue(log.getString("loginfo_tag").contains("【" + total + "】"), log.getString("loginfo_tag"));
        assertEquals(counts, counts(log, "e_"));
        // Every per-source log row must have reached done.
        log.getDynamicObjectCollection("entryentity").forEach(row -> assertEquals("done", row.getString("e_execstatus")));
    }

    private static void assertCashFlow(DynamicObject data, Date date, String amount) {
        // Only the first cash-flow row is checked.
        DynamicObject flow = data.getDynamicObjectCollection("capcashflowentry").get(0);
        assertEquals(date, flow.getDate("capdate"));
        assertEq(amount, flow.getBigDecimal("capamount"));
    }

    private static void assertEq(String expected, Object actual) {
        // compareTo ignores scale, so 350000 matches 350000.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static void assertSums(DynamicObject[] details, Function<DynamicObject, BigDecimal> amount, String... expected) {
        Map<String, BigDecimal> actual = new HashMap<>();
        for (DynamicObject detail : details) {
            actual.put(detail.getString("subject") + "@" + detail.getInt("sectionindex"), amount.apply(detail));
        }
        // The size check fails on unexpected subject@section pairs; a duplicated key keeps the
        // last detail's amount.
        assertEquals(expected.length, actual.size(), actual.toString());
        for (String e : expected) {
            assertEq(e.split("=")[1], actual.get(e.split("=")[0]));
        }
    }

    private static void assertRows(Map<String, BigDecimal[]> rows, String... expected) {
        assertEquals(expected.length, rows.size());
        // Rows are compared in the map's iteration order, so the result map must keep the expected
        // row order.
        Iterator<Map.Entry<String, BigDecimal[]>> actual = rows.entrySet().iterator();
        for (String e : expected) {
            Map.Entry<String, BigDecimal[]> row = actual.next();
            assertEquals(e.split("=")[0], row.getKey());
            String[] amounts = e.split("=")[1].split(",");
            assertEquals(amounts.length, row.getValue().length, e);
            for (int i = 0; i < amounts.length; i++) {
                assertEq(amounts[i], row.getValue()[i]);
            }
        }
    }

    private static void assertAmounts(DynamicObject row, String... amounts) {
        // Expected amounts are given in this field order.
        String[] fields = {"gapamount", "beforeamount", "afteramount", "changeamt"};
        for (int i = 0; i < fields.length; i++) {
            assertEq(amounts[i], row.get(fields[i]));
        }
    }
}
