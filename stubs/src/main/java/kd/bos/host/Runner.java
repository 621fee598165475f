// Stand-in for the host platform's part, and no more: loads a data file into the in-memory store,
// runs the words that follow in order, the way the module's forms and schedules call its services,
// and prints what each job returns. A business error prints its message and the run goes on.
package kd.bos.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.exrate.ExRateDataGetService;
import kd.tmc.mrm.business.service.integrate.draft.intrate.IntRateDataGetService;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.business.service.sensitivityanalysis.SensitivityAnalysisService;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;
import kd.tmc.mrm.common.helper.OrgHelper;

/**
 * Treats args[0] as the data file and splits the remaining arguments into commands: each known
 * word takes the arguments after it up to the next known word, so an argument spelled like a word
 * starts a new command. DataStore.WRITTEN is cleared before each command, so printWritten shows
 * only what that command wrote; it looks each record up again by entity and id and skips any that
 * are no longer found. The rate-fetch and rate-update words pass the data-get services a draft id
 * (0 when none is given) and an optional comma-separated list of source ids. The gap and
 * sensitivity words load bills by id and hand them to the analysis models, then either save the
 * resulting details or print the model's titles and per-subject amounts. Each record prints as one
 * JSON line: referenced records become their ids, entry rows are nested, midnight times are
 * dropped from dates, and decimals use plain notation. Any exception other than KDBizException
 * ends the run.
 */
public class Runner {

    private static final String APP_ID = "mrm";
    private static final List<String> WORDS = Arrays.asList("intrate-fetch", "intrate-update", "exrate-fetch", "exrate-update",
            "gap-analysis", "gap-query", "exrate-gap", "exrate-sensitivity", "exrate-query", "sensitivity", "dump");

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(args[0])) {
            DataStore.load(in);
        }
        for (int i = 1; i < args.length; ) {
            String word = args[i++];
            List<String> a = new ArrayList<>();
            while (i < args.length && !WORDS.contains(args[i])) {
                a.add(args[i++]);
            }
            System.out.println("== " + word + " " + String.join(" ", a));
            DataStore.WRITTEN.clear();
            try {
                run(word, a);
            } catch (KDBizException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    static void run(String word, List<String> a) {
        switch (word) {
            case "intrate-fetch":
            case "intrate-update":
                new IntRateDataGetService().execute(param(a, word.endsWith("fetch") ? ExecOpEnum.INRATEDRAFT_FETCH : ExecOpEnum.INRATEDRAFT_UPDATE));
                printWritten();
                break;
            case "exrate-fetch":
            case "exrate-update":
                new ExRateDataGetService().execute(param(a, word.endsWith("fetch") ? ExecOpEnum.EXRATEDRAFT_FETCH : ExecOpEnum.EXRATEDRAFT_UPDATE));
                printWritten();
                break;
            case "gap-analysis": {
                DynamicObject bill = load("mrm_gap_analysis", a.get(0));
                GapAnalysisModel model = new GapAnalysisModel(bill, bill.getDynamicObject("analysisobj"), bill.getDynamicObject("subjectsystem"), APP_ID);
                model.analysis();
                save(model.getGapAnalysisDetails().values(), "mrm_gap_analysis_detail", "srcbillid", bill.getPkValue());
                break;
            }
            case "gap-query": {
                DynamicObject bill = load("mrm_gap_analysis", a.get(0));
                GapAnalysisModel model = new GapAnalysisModel(bill, bill.getDynamicObject("analysisobj"), bill.getDynamicObject("subjectsystem"), APP_ID);
                printTable(model.queryResult(bill, APP_ID), model.getTitles(), model.getResultData());
                break;
            }
            case "exrate-gap": {
                DynamicObject bill = load("mrm_exrate_gap_analysis", a.get(0));
                ExRateGapAnalysisModel model = exRateModel(bill);
                model.analysis(APP_ID);
                if (model.getTipPairs().isEmpty()) {
                    save(model.getGapAnalysisDetails().values(), "mrm_exrate_gap_detail", "srcbill", bill.getPkValue());
                } else {
                    System.out.println("no quote for: " + String.join(", ", model.getTipPairs()));
                }
                break;
            }
            case "exrate-sensitivity": {
                ExRateGapAnalysisModel model = exRateModel(load("mrm_exrate_gap_analysis", a.get(0)));
                printTable(model.analysis(APP_ID, Long.valueOf(a.get(1))), model.getTitles(), model.getResultData());
                break;
            }
            case "exrate-query": {
                DynamicObject bill = load("mrm_exrate_gap_analysis", a.get(0));
                ExRateGapAnalysisModel model = exRateModel(bill);
                Set<Long> currencyIds = bill.getDynamicObjectCollection("currency").stream()
                        .map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                List<Long> orgIds = OrgHelper.getPermOrgIds(bill.getDynamicObject("orgview"), bill.getDynamicObjectCollection("orgs"),
                        null, APP_ID, "mrm_exrate_gap_analysis");
                printTable(model.queryResult(currencyIds, orgIds, bill.getPkValue()), model.getTitles(), model.getResultData());
                break;
            }
            case "sensitivity":
                sensitivity(load("mrm_gap_analysis", a.get(0)), load("mrm_scenariosimulation", a.get(1)),
                        MainEntityType.parseDate(a.get(2)), a.size() > 3 && "contains".equals(a.get(3)));
                break;
            case "dump":
                for (DynamicObject obj : BusinessDataServiceHelper.load(a.get(0), "", new QFilter[0])) {
                    print(obj);
                }
                break;
            default:
                System.out.println("unknown word " + word);
        }
    }

    private static DataGetParam param(List<String> a, ExecOpEnum op) {
        Long draftId = a.isEmpty() ? 0L : Long.valueOf(a.get(0));
        List<Long> sourceIds = a.size() < 2 ? null
                : Arrays.stream(a.get(1).split(",")).map(Long::valueOf).collect(Collectors.toList());
        return new DataGetParam(String.valueOf(System.currentTimeMillis()), draftId, sourceIds, ExecTypeEnum.MANUAL, op);
    }

    private static DynamicObject load(String entity, String id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entity);
        if (obj == null) {
            throw new KDBizException(entity + " " + id + " not found.");
        }
        return obj;
    }

    private static ExRateGapAnalysisModel exRateModel(DynamicObject bill) {
        return new ExRateGapAnalysisModel(bill.getDynamicObject("forexquote"), bill.getDynamicObject("analysisobj"),
                bill.getDynamicObject("subjectsystem"), bill.getDynamicObject("sectioncfg"), bill.getDynamicObject("reportcurrency"));
    }

    /** Replaces the bill's earlier details with these, linked to the bill, as the bill's form does, then shows them as saved. */
    private static void save(java.util.Collection<DynamicObject> details, String entity, String billField, Object billId) {
        DeleteServiceHelper.delete(entity, new QFilter(billField, "=", billId).toArray());
        for (DynamicObject detail : details) {
            detail.set(billField, billId);
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        printWritten();
    }

    /** One sensitivity detail per saved gap detail, filled by the service and saved. */
    private static void sensitivity(DynamicObject bill, DynamicObject scenario, Date endDate, boolean contains) {
        DynamicObject[] gapDetails = BusinessDataServiceHelper.load("mrm_gap_analysis_detail", "",
                new QFilter("srcbillid", "=", bill.getPkValue()).toArray());
        DynamicObject[] senDetails = new DynamicObject[gapDetails.length];
        for (int i = 0; i < gapDetails.length; i++) {
            senDetails[i] = BusinessDataServiceHelper.newDynamicObject("mrm_sensitivity_detail");
            senDetails[i].set("srcbillid", bill.getPkValue());
            senDetails[i].set("subject", gapDetails[i].get("subject"));
            senDetails[i].set("sectionindex", gapDetails[i].get("sectionindex"));
        }
        Set<String> tipPairs = new HashSet<>();
        Date draftTime = bill.getDynamicObject("analysisobj").getDynamicObject("draft").getDate("draftcreatetime");
        boolean empty = SensitivityAnalysisService.analysis(tipPairs, draftTime, endDate, contains, gapDetails, senDetails,
                new ScenarioSimulationService(scenario), (Long) scenario.getPkValue(), scenario.getString("scenariotype"),
                bill.getDynamicObject("reportcurrency"), bill.getDynamicObject("forexquote"));
        SaveServiceHelper.save(senDetails);
        for (DynamicObject detail : senDetails) {
            for (DynamicObject row : detail.getDynamicObjectCollection("entryentity")) {
                System.out.println(detail.getString("subject") + " | " + String.valueOf(row.get("condition")).replace("\n", "")
                        + " | before " + row.get("beforeamount") + " | after " + row.get("afteramount") + " | change " + row.get("changeamt"));
            }
        }
        if (empty) {
            System.out.println("no row in the period");
        }
        System.out.println("pairs without quote: " + tipPairs);
    }

    private static void printTable(boolean found, String[] titles, Map<String, BigDecimal[]> rows) {
        if (!found) {
            System.out.println("empty");
            return;
        }
        System.out.println("titles: " + Arrays.toString(titles));
        rows.forEach((subject, amounts) -> System.out.println(subject + ": " + Arrays.toString(amounts)));
    }

    private static void printWritten() {
        for (Object[] written : DataStore.WRITTEN.values()) {
            DynamicObject obj = DataStore.find((String) written[0], written[1]);
            if (obj != null) {
                print(obj);
            }
        }
    }

    private static void print(DynamicObject obj) {
        try {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("entity", obj.getDataEntityType().getName());
            line.putAll(plain(obj));
            System.out.println(new ObjectMapper().writeValueAsString(line));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> plain(DynamicObject obj) {
        Map<String, Object> out = new LinkedHashMap<>();
        obj.values().forEach((key, v) -> {
            if (v instanceof DynamicObjectCollection) {
                v = ((DynamicObjectCollection) v).stream().map(Runner::plain).collect(Collectors.toList());
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v).replace(" 00:00:00", "");
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).toPlainString();
            }
            out.put(key, v);
        });
        return out;
    }
}
