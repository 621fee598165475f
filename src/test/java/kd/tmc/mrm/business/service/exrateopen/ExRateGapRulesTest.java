/*
 * Loads rules.json into DataStore before each test and builds an exchange-rate gap model from
 * quote 9301, analysis object 8301, subject system 9102, section config 9202 and currency 1. The
 * first test runs the analysis and checks the exposure details it produces and the currency pairs
 * it reports as lacking a quote. The second test shows that the analysis fails when the analysis
 * object's draft has no creation date.
 */
package kd.tmc.mrm.business.service.exrateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ExRateGapRulesTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        DataStore.load(getClass().getResourceAsStream("/rules.json"));
    }

    private static ExRateGapAnalysisModel model() {
        return new ExRateGapAnalysisModel(DataStore.find("md_forexquote", 9301L), DataStore.find("mrm_exrate_analysisobj", 8301L),
                DataStore.find("mrm_subjectsystem", 9102L), DataStore.find("mrm_sectioncfg", 9202L), DataStore.find("bd_currency", 1L));
    }

    /**
     * Turns any numeric value into a plain string without trailing zeros, so 105.00 gives "105".
     * Zero is mapped straight to "0" whatever its scale.
     */
    private static String n(Object value) {
        BigDecimal v = new BigDecimal(String.valueOf(value));
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    @Test
    void exposureMergesFlowsSkipsReportCurrencyAndLateFlowsAndNamesUnquotedPairs() {
        ExRateGapAnalysisModel model = model();
        model.analysis("mrm");
        // Each detail becomes subject|section|in-or-out|currency id|gap|report gap, and the lines
        // are sorted so the result does not depend on the map's iteration order.
        String details = model.getGapAnalysisDetails().values().stream()
                .map(d -> String.join("|", d.getString("subject"), d.getString("sectionindex"), d.getString("inorout"),
                        String.valueOf(d.getLong("cashflowcurrency")), n(d.get("gapamount")), n(d.get("reportgapamount"))))
                .sorted().collect(Collectors.joining("; "));
        // The gap of -105 in currency 2 becomes -735 in the report currency, a factor of 7.
        // Currency 4 keeps -10 in both columns, and no detail for currency 1 is expected.
        assertEquals("Loans|0|out|2|-105|-735; Loans|0|out|4|-10|-10", details);
        assertEquals("[JPY/CNY]", model.getTipPairs().toString());
    }

    @Test
    void analysisObjectWithoutDraftDate() {
        DynamicObject draft = DataStore.find("mrm_exrate_draft", 8001L);
        draft.set("draftcreatedate", null);
        SaveServiceHelper.save(new DynamicObject[] {draft});
        assertEquals("选择的存续分析对象无底稿取数时间。", assertThrows(KDBizException.class, () -> model().analysis("mrm")).getMessage());
    }
}
