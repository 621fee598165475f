/*
 * Builds an exchange-rate gap table from draft cash-flow data: capital and interest flows dated on
 * or after the draft's creation time are bucketed into configured time sections and mapped to
 * subjects through the bill types each leaf subject maps to. Every public entry point first calls
 * initParams, which loads the draft time, the section model, the subject mappings and empty
 * per-section result arrays. The first analysis overload produces per-section, subject, currency
 * and org detail objects with amounts converted to the report currency. The second overload and
 * queryResult fill resultData instead, then roll child subjects up the subject tree and sum mapped
 * leaves into a trailing net-exposure row.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

import org.apache.commons.lang3.tuple.Pair;

public class ExRateGapAnalysisModel {

    /**
     * 本币计算需要用到的外汇报价，缓存起来
     * key：货币对
     * value：卖出价、买入价
     */
    private ConcurrentHashMap<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new ConcurrentHashMap<>();

    /**
     * Used only as the subSubjectsMap key under which initSubjectInfo collects mapped leaf subject
     * names and from which addUpTotalRow reads them.
     */
    private static final Long TOTAL_ENTRY_ROW_ID = 202310241024L;

    /**
     * Set by initParams from the draft's creation date; cash flows dated before it are filtered
     * out, while flows with no date are kept.
     */
    private Date draftTime;

    private SectionCfgModel sectionCfgModel;

    /**
     * Bill type number to subject name; for the four forex bill types the value is a list of
     * direction/subject entries joined with SEPARATOR1 inside an entry and SEPARATOR2 between
     * entries.
     */
    private Map<String, String> billTypeToSubjectMap = new HashMap<>();

    /**
     * Parent subject row id to the names of its direct children, plus the TOTAL_ENTRY_ROW_ID list
     * of mapped leaves; addUp reads it bottom-up.
     */
    private Map<Long, List<String>> subSubjectsMap = new HashMap<>();

    /**
     * Subject name to its gap direction ("in" or "out"), used for non-forex bill types.
     */
    private Map<String, String> subjectName2inOrOutMap;

    private String[] titles;

    /**
     * Subject name to one amount per section, in subject-tree order with the net-exposure row
     * added last; slots stay null until filled or rolled up.
     */
    private Map<String, BigDecimal[]> resultData = new LinkedHashMap<>();

    /**
     * Filled only by analysis(String), keyed by section index, subject name, currency id and org
     * id concatenated.
     */
    private ConcurrentHashMap<String, DynamicObject> gapAnalysisDetails = new ConcurrentHashMap<>();

    private DynamicObject forexQuote;

    private DynamicObject analysisObj;

    private DynamicObject subjectSystem;

    private DynamicObject sectionCfg;

    private DynamicObject reportCurrency;
    /**
     * Currency pairs that had no quote and were converted at rate 1; recreated empty by each
     * initParams call.
     */
    private Set<String> tipPairs;

    public String[] getTitles() {
        return titles;
    }

    public Map<String, BigDecimal[]> getResultData() {
        return resultData;
    }

    public ConcurrentMap<String, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    public Map<Long, List<String>> getSubSubjectsMap() {
        return subSubjectsMap;
    }

    public Set<String> getTipPairs() {
        return tipPairs;
    }

    /**
     * Rejects a build when any argument is empty, then reloads the analysis object by primary key
     * so its draft and filter string are fully loaded.
     */
    public ExRateGapAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem, DynamicObject sectionCfg, DynamicObject reportCurrency) {
        if (EmptyUtil.isAnyoneEmpty(new Object[]{forexQuote, analysisObj, subjectSystem, sectionCfg, reportCurrency})) {
            throw new KDBizException("Build Gap Analysis Model Exception.");
        }
        this.forexQuote = forexQuote;
        this.analysisObj = BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(), "mrm_exrate_analysisobj");
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.reportCurrency = reportCurrency;
    }

    /**
     * Produces detail objects rather than resultData; flows in the report currency itself are
     * excluded, since they carry no exchange gap.
     */
    public void analysis(String appId) {
        initParams();

        String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        if (draft == null) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的%s为空。", "ExRateGapAnalysisModel_0", "tmc-mrm-business", new Object[]{analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()}));
        }

        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
        if (schemaFilter != null) {
            filter.and(schemaFilter);
        }

        // A null list means no org restriction is added.
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId, "mrm_exrate_gap_analysis");

        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        // Only bill types mapped to some leaf subject are read, so addFields always finds a
        // mapping for the bill type.
        filter.and("billtype.number", "in", billTypeToSubjectMap.keySet());

        // 去除没有组织和币种的数据
        filter.and("org", ">", 0);
        filter.and("currency", ">", 0);

        // 过滤掉原币为报告币的数据
        filter.and("currency", "!=", reportCurrency.getPkValue());

        // 资金流日期有筛选
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount").and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate", ">=", draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount").and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate", ">=", draftTime));
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);

        // Each query fills the other flow's amount with 0 so the two result sets have the same
        // columns and can be unioned.
        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.capital", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber", "org.id as orgId", "billtype.number as billTypeNumber",
                        "fxcurrencydirect", "capcashflowentry.capdate as date", "capcashflowentry.capamount as capAmount", "0 as inAmount"),
                capFilter.toArray(), null);
        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.interest", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber", "org.id as orgId", "billtype.number as billTypeNumber",
                        "fxcurrencydirect", "incashflowtentry.indate as date", "0 as capAmount", "incashflowtentry.inamount as inAmount"),
                inFilter.toArray(), null);
        DataSet dataSet = capDataSet.union(inDataSet);
        // Merges flows sharing currency, org, bill type, direction and date so each is mapped to a
        // section only once.
        dataSet = dataSet.groupBy(new String[]{"currencyId", "currencyNumber", "orgId", "billTypeNumber", "fxcurrencydirect", "date"}).sum("capAmount").sum("inAmount").finish();

        // True makes addFields convert each flow to the report currency, which may fill tipPairs
        // and the quote cache.
        dataSet = addFields(dataSet, true);

        // Rows whose date fits no section, or forex rows whose direction matched no mapped
        // subject, carry -1 and are dropped.
        dataSet = dataSet.filter("sectionIndex != -1");
        // Because orgId and currencyId stay in the key, one detail row results per section,
        // subject, currency and org.
        dataSet = dataSet.groupBy(new String[]{"sectionIndex", "subjectName", "orgId", "currencyId", "currencyNumber", "inOrOut"}).sum("capAmount").sum("inAmount").sum("gapAmount").sum("reportGapAmount").finish();
        dataSet.forEach(row -> {
            // 注意：gapAmount字段是此函数中临时使用的字段，其含义是非报告币缺口金额，由于原币为折算前金额，故可以缺口方向取正负。
            Integer sectionIndex = row.getInteger("sectionIndex");
            BigDecimal capAmount = row.getBigDecimal("capAmount");
            BigDecimal inAmount = row.getBigDecimal("inAmount");
            String inOrOut = row.getString("inOrOut");
            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");
            // Each detail gets a fresh global id; original-currency amounts stay unrounded while
            // the report amount is rounded to 2 places half-up.
            DynamicObject gapAnalysisDetail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_gap_detail");
            long id = DBServiceHelper.genGlobalLongId();
            gapAnalysisDetail.set("id", id);
            gapAnalysisDetail.set("section", titles[sectionIndex]);
            gapAnalysisDetail.set("subject", row.getString("subjectName"));
            gapAnalysisDetail.set("inorout", inOrOut);
            gapAnalysisDetail.set("reportcurrency", reportCurrency.getPkValue());
            gapAnalysisDetail.set("sectionindex", sectionIndex);
            gapAnalysisDetail.set("org", row.get("orgId"));
            gapAnalysisDetail.set("cashflowcurrency", row.get("currencyId"));
            gapAnalysisDetail.set("capcashflow", capAmount);
            gapAnalysisDetail.set("lncashflow", inAmount);
            gapAnalysisDetail.set("gapamount", row.get("gapAmount"));
            gapAnalysisDetail.set("reportgapamount", reportGapAmount.setScale(2, RoundingMode.HALF_UP));

            // Keys use no delimiter, so a later row producing the same concatenated string
            // replaces the earlier detail.
            String key = row.get("sectionIndex") + row.getString("subjectName") + row.get("currencyId") + row.get("orgId");
            gapAnalysisDetails.put(key, gapAnalysisDetail);
        });
        dataSet.close();
        capDataSet.close();
        inDataSet.close();
    }

    /**
     * Returns false when nothing falls in a section; otherwise fills resultData with signed
     * original-currency gaps for one currency and rolls them up.
     */
    public boolean analysis(String appId, Object currencyId) {
        initParams();

        String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        if (draft == null) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的%s为空。", "ExRateGapAnalysisModel_0", "tmc-mrm-business", new Object[]{analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()}));
        }

        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
        if (schemaFilter != null) {
            filter.and(schemaFilter);
        }

        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId, "mrm_exrate_sensitivity");

        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        filter.and("billtype.number", "in", billTypeToSubjectMap.keySet());
        // 去除没有组织的数据，并只取指定币种
        filter.and("org", ">", 0);
        // Unlike the other overload, this does not exclude the report currency, and org
        // permissions are checked against the sensitivity form.
        filter.and("currency", "=", currencyId);

        // 资金流日期有筛选
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount").and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate", ">=", draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount").and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate", ">=", draftTime));
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);

        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.capital", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber", "org.id as orgId", "billtype.number as billTypeNumber",
                        "fxcurrencydirect", "capcashflowentry.capdate as date", "capcashflowentry.capamount as capAmount", "0 as inAmount"),
                capFilter.toArray(), null);
        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.interest", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber", "org.id as orgId", "billtype.number as billTypeNumber",
                        "fxcurrencydirect", "incashflowtentry.indate as date", "0 as capAmount", "incashflowtentry.inamount as inAmount"),
                inFilter.toArray(), null);
        DataSet dataSet = capDataSet.union(inDataSet);
        dataSet = dataSet.groupBy(new String[]{"currencyId", "currencyNumber", "orgId", "billTypeNumber", "fxcurrencydirect", "date"}).sum("capAmount").sum("inAmount").finish();

        // False skips report-currency conversion, so no quote lookups occur on this path.
        dataSet = addFields(dataSet, false);

        dataSet = dataSet.filter("sectionIndex != -1");
        // Grouping only by section and subject sums across all orgs into one value per cell.
        dataSet = dataSet.groupBy(new String[]{"sectionIndex", "subjectName"}).sum("gapAmount").finish();

        // 结果为空时直接返回
        if (dataSet.isEmpty()) {
            dataSet.close();
            capDataSet.close();
            inDataSet.close();
            return false;
        }

        // 区间数量与结果数组长度不一致时，按实际区间数量重建数组
        DataSet dataSetCopy = dataSet.copy();
        // The count is the highest section index seen plus one, e.g. indexes 0, 2 and 4 give 5
        // sections.
        Integer sectionCount = dataSetCopy.groupBy().max("sectionIndex").finish().iterator().next().getInteger("sectionIndex") + 1;
        dataSetCopy.close();
        // resultData is never empty here because initSubjectInfo always adds the net-exposure row;
        // on a size mismatch every array is replaced with nulls of the new length.
        if (resultData.entrySet().iterator().next().getValue().length != sectionCount) {
            for (Map.Entry<String, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(new BigDecimal[sectionCount]);
            }
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Subjects not present in the tree are skipped rather than added.
            if (resultData.get(row.getString("subjectName")) == null) {
                continue;
            }
            resultData.get(row.getString("subjectName"))[row.getInteger("sectionIndex")] = row.getBigDecimal("gapAmount");
        }
        dataSet.close();
        capDataSet.close();
        inDataSet.close();

        // Must run after all leaf cells are written, since it sums children into parents.
        addUp();
        return true;
    }

    /**
     * Adds five computed columns with placeholder defaults, then rewrites each row through a
     * MapFunction that fills them in.
     */
    public DataSet addFields(DataSet dataSet, boolean dealReportGapAmount) {
        // 补充区间序号、科目、缺口方向、缺口金额、报告币缺口金额字段
        // 外汇业务按买卖方向匹配科目和缺口方向，其他业务按科目取缺口方向；缺口金额为本金与利息之和
        dataSet = dataSet.addFields(new String[]{"-1", "''", "''", "0.0", "0.0"}, new String[]{"sectionIndex", "subjectName", "inOrOut", "gapAmount", "reportGapAmount"});
        // Captured after addFields so the map output keeps the original columns plus the five new
        // ones, in that order.
        RowMeta rowMeta = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                int sectionIndex = -1;
                String billType = row.getString("billTypeNumber");
                String subjectName = billTypeToSubjectMap.get(billType);
                String inOrOut = null;
                // Forex bill types resolve subject and direction per row from the trade direction;
                // others take one fixed subject.
                boolean isForex = "tm_forex".equals(billType) || "tm_forex_forward".equals(billType) || "tm_forex_swaps".equals(billType) || "tm_forex_options".equals(billType);

                Date date = row.getDate("date");
                if (isForex) {
                    // An entry like in + SEPARATOR1 + A + SEPARATOR2 + out + SEPARATOR1 + B
                    // becomes [in, A] and [out, B]; the loop stops at the first entry whose
                    // direction fits.
                    String[] subjects = subjectName.split(SEPARATOR2);
                    String currencyDirect = row.getString("fxcurrencydirect");  // buy/sell
                    for (String s : subjects) {
                        String[] ss = s.split(SEPARATOR1);
                        inOrOut = ss[0];
                        subjectName = ss[1];
                        // 买入对应流入科目，卖出对应流出科目
                        if (("buy".equals(currencyDirect) && "in".equals(inOrOut)) || ("sell".equals(currencyDirect) && "out".equals(inOrOut))) {
                            // Only a matching entry assigns a section, so a forex row with no
                            // match keeps -1 and is filtered out later.
                            sectionIndex = sectionCfgModel.get(date).getIndex();
                            break;
                        }
                    }
                } else {
                    inOrOut = subjectName2inOrOutMap.get(subjectName);
                    sectionIndex = sectionCfgModel.get(date).getIndex();
                }

                // Stays zero when dealReportGapAmount is false.
                BigDecimal reportGapAmount = BigDecimal.ZERO;
                BigDecimal capAmount = row.getBigDecimal("capAmount");
                BigDecimal inAmount = row.getBigDecimal("inAmount");
                BigDecimal cashFlowAmount = capAmount.add(inAmount);
                if (dealReportGapAmount) {
                    String billCurrency = row.getString("currencyNumber");  // 交易币种，等于现金流币种
                    reportGapAmount = getReportGapAmount(cashFlowAmount, inOrOut, billCurrency);
                }

                // Walks the stored row meta so values line up with its field order; unchanged
                // columns are copied from the input row.
                for (String fieldName : rowMeta.getFieldNames()) {
                    if (fieldName.equals("subjectName")) {
                        rowInfo.add(subjectName);
                    } else if (fieldName.equals("inOrOut")) {
                        rowInfo.add(inOrOut);
                    } else if (fieldName.equals("gapAmount")) {
                        // 流出为负，流入为正
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(cashFlowAmount.negate());
                        } else {
                            rowInfo.add(cashFlowAmount);
                        }
                    } else if (fieldName.equals("reportGapAmount")) {
                        rowInfo.add(reportGapAmount);
                    } else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        return dataSet;
    }

    /**
     * Reads saved detail rows for one source bill, optionally limited to currencies and orgs, and
     * fills resultData the same way as the second analysis overload.
     */
    public boolean queryResult(Set<Long> currencyIdSet, List<Long> orgIds, Object id) {
        initParams();
        QFilter qFilter = new QFilter("srcbill", "=", id);
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("cashflowcurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("org", "in", orgIds);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("GapAnalysisEdit", "mrm_exrate_gap_detail",
                String.join(",", "sectionindex", "subject", "gapamount as gapamount"),
                qFilter.toArray(), null);
        // Sums saved gap amounts across currencies and orgs per section and subject.
        dataSet = dataSet.groupBy(new String[]{"sectionindex", "subject"}).sum("gapamount").finish();

        if (dataSet.isEmpty()) {
            dataSet.close();
            return false;
        }

        // 区间数量与结果数组长度不一致时，按实际区间数量重建数组
        DataSet dataSetCopy = dataSet.copy();
        // Same sizing rule as in analysis: highest saved section index plus one.
        Integer sectionCount = dataSetCopy.groupBy().max("sectionindex").finish().iterator().next().getInteger("sectionindex") + 1;
        dataSetCopy.close();
        if (resultData.entrySet().iterator().next().getValue().length != sectionCount) {
            for (Map.Entry<String, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(new BigDecimal[sectionCount]);
            }
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (resultData.get(row.getString("subject")) == null) {
                continue;
            }
            resultData.get(row.getString("subject"))[row.getInteger("sectionindex")] = row.getBigDecimal("gapamount");
        }
        dataSet.close();

        addUp();
        return true;
    }

    /**
     * Requires the draft to have a creation date, then rebuilds the section model, titles and
     * subject mappings from it.
     */
    private void initParams() {
        DynamicObject obj = QueryServiceHelper.queryOne("mrm_exrate_analysisobj", "draft.draftcreatedate",
                new QFilter("id", "=", analysisObj.getPkValue()).toArray());
        if (obj.getDate("draft.draftcreatedate") == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "ExRateGapAnalysisModel_2", "tmc-mrm-business", new Object[0]));
        }
        draftTime = obj.getDate("draft.draftcreatedate");
        // Sections are measured from the draft time, so a flow's section depends on its date
        // relative to that time.
        sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime, false);

        titles = sectionCfgModel.getSectionTitles();

        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");

        initSubjectInfo(sectionEntry);

        tipPairs = new HashSet<>(8);
    }

    private String getTotalRowSubjectName() {
        return ResManager.loadKDString("净敞口", "ExRateGapAnalysisModel_3", "tmc-mrm-business", new Object[0]);
    }

    /**
     * Converts an amount into the report currency using cached or freshly queried sell/buy prices;
     * a missing quote records the pair in tipPairs and leaves the amount unchanged.
     */
    private BigDecimal exChangeAmount(String billCurrency, String reportCurrency, DynamicObject forexQuote, BigDecimal amount) {
        if (EmptyUtil.isEmpty(billCurrency)) {
            return amount;
        }
        String fxQuote;
        BigDecimal sellPrice;
        BigDecimal buyPrice;

        // Both directions are looked up in the cache because the quote found may be stored under
        // the inverse pair.
        String pair = billCurrency + "/" + reportCurrency;
        String inversePair = reportCurrency + "/" + billCurrency;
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
            // Only the direct pair is requested; the cache key is the pair name the quote info
            // reports, which may be the inverse.
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            if (info == null) {
                // 找不到报价时记录货币对，汇率按1处理
                tipPairs.add(pair);
                forexQuoteCache.put(pair, Pair.of(BigDecimal.ONE, BigDecimal.ONE));
                return amount;
            }
            fxQuote = info.getFxquote();
            sellPrice = info.getSellPrice();
            buyPrice = info.getBuyPrice();
            forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
        }

        // A quote starting with the report currency is inverse, so the amount is divided: 100 USD
        // with CNY/USD sell price 0.14 gives 714.2857142857 (10 places).
        if (fxQuote.startsWith(reportCurrency)) {
            // 卖出价为空时报错
            if (EmptyUtil.isEmpty(sellPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("外汇报价【%1s】中货币对为【%2s】的卖出价为空，请检查。", "ExRateGapAnalysisModel_4", "tmc-mrm-business", new Object[0]), forexQuote.get("number"), pair));
            }
            return amount.divide(sellPrice, 10, RoundingMode.HALF_UP);
        } else {
            // A direct quote multiplies by the buy price, e.g. 100 USD at USD/CNY 7.1 gives 710.
            return amount.multiply(buyPrice);
        }
    }

    /**
     * Converts when the bill currency differs from the report currency, then negates outflows,
     * e.g. an outflow of 100 USD at 7.1 gives -710.
     */
    final BigDecimal getReportGapAmount(BigDecimal amount, String inOrOut, String billCurrency) {
        if (!reportCurrency.getString("number").equals(billCurrency)) {
            amount = exChangeAmount(billCurrency, reportCurrency.getString("number"), forexQuote, amount);
        }
        if ("out".equals(inOrOut)) {
            amount = amount.negate();
        }
        return amount;
    }

    /**
     * Works level by level from the deepest parent level up to level 1, so a level-2 subject
     * already holds its children's totals before being added into its level-1 parent.
     */
    private void addUp() {
        // 汇总科目层级树中的下层级金额到上层级，最后汇总合计行。
        Optional<Integer> maxSubjectLevelOptional = subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream().map(row -> row.getInt("level")).max(Comparator.comparingInt(o -> o));
        if (!maxSubjectLevelOptional.isPresent()) {
            throw new KDBizException("max subject level not find.");
        }

        int maxSubjectLevel = maxSubjectLevelOptional.get();

        // 从最深层级的上一层开始逐层向上，将直接子科目的金额累加到父科目
        for (int i = maxSubjectLevel - 1; i >= 1; i--) {
            for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (i != row.getInt("level")) {
                    continue;
                }
                List<String> subSubjectNames = subSubjectsMap.get(row.getLong("id"));
                if (subSubjectNames == null) {
                    continue;
                }
                String subjectName = row.getDynamicObject("subject").getString("name");
                BigDecimal[] amounts = resultData.get(subjectName);
                for (String subSubject : subSubjectNames) {
                    BigDecimal[] subAmounts = resultData.get(subSubject);
                    // Null cells in both parent and child are set to zero first, so after addUp
                    // every touched cell is non-null.
                    for (int j = 0; j < subAmounts.length; j++) {
                        if (amounts[j] == null) {
                            amounts[j] = BigDecimal.ZERO;
                        }
                        if (subAmounts[j] == null) {
                            subAmounts[j] = BigDecimal.ZERO;
                        }
                        amounts[j] = amounts[j].add(subAmounts[j]);
                    }
                }
            }
        }

        addUpTotalRow(subSubjectsMap, getTotalRowSubjectName());
    }

    /**
     * 将所有映射了单据类型的叶子科目金额汇总到合计行。
     */
    private void addUpTotalRow(Map<Long, List<String>> subSubjectsMap, String totalRowSubjectName) {
        // Assumes resultData already holds the net-exposure row and that initSubjectInfo created
        // the TOTAL_ENTRY_ROW_ID list; both happen in every initParams call.
        BigDecimal[] amounts = resultData.get(totalRowSubjectName);
        List<String> subSubjectNames = subSubjectsMap.get(TOTAL_ENTRY_ROW_ID);
        for (String subSubject : subSubjectNames) {
            BigDecimal[] subAmounts = resultData.get(subSubject);
            for (int j = 0; j < subAmounts.length; j++) {
                if (amounts[j] == null) {
                    amounts[j] = BigDecimal.ZERO;
                }
                if (subAmounts[j] == null) {
                    subAmounts[j] = BigDecimal.ZERO;
                }
                amounts[j] = amounts[j].add(subAmounts[j]);
            }
        }
    }

    /**
     * Fills billTypeToSubjectMap, subSubjectsMap, subjectName2inOrOutMap and resultData from the
     * subject tree; only leaf rows with a non-empty mapping filter contribute bill types.
     */
    private void initSubjectInfo(DynamicObjectCollection sectionEntry) {
        // 按父科目id缓存直接子科目，合计行以固定id缓存叶子科目
        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());

        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            String subjectName = subjectTreeEntryRow.getDynamicObject("subject").getString("name");
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                List<SimpleFilterRow> filterRow = condition.getFilterRow();
                // Only the first filter row of the mapping is read; its base data values are taken
                // as bill type numbers.
                SimpleFilterRow simpleFilterRow = filterRow.get(0);

                List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    String billType = (String) baseDataId.getValue();
                    if (!"tm_forex".equals(billType) && !"tm_forex_forward".equals(billType) && !"tm_forex_swaps".equals(billType) && !"tm_forex_options".equals(billType)) {
                        // For a non-forex bill type, a later subject mapping the same type
                        // overwrites the earlier one.
                        billTypeToSubjectMap.put(billType, subjectName);
                        continue;
                    }
                    // 外汇业务的一个单据类型可对应多个科目，用分隔符拼接缺口方向和科目名称
                    String inOrOut = subjectTreeEntryRow.getString("direct");
                    if (billTypeToSubjectMap.get(billType) != null) {
                        String tempSubjectName = billTypeToSubjectMap.get(billType);
                        // Newer entries are prepended, e.g. mapping A then B yields B's entry
                        // followed by A's.
                        tempSubjectName = inOrOut + SEPARATOR1 + subjectName + SEPARATOR2 + tempSubjectName;
                        billTypeToSubjectMap.put(billType, tempSubjectName);
                        continue;
                    }
                    billTypeToSubjectMap.put(billType, inOrOut + SEPARATOR1 + subjectName);
                }
                subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectName);
            }
            // 没有父科目的顶层科目不记入子科目缓存
            Long pid = subjectTreeEntryRow.getLong("pid");
            // Rows without a parent id are not listed as anyone's child; they are reached only
            // through their own children.
            if (EmptyUtil.isNoEmpty(pid)) {
                subSubjectsMap.computeIfAbsent(pid, k -> new ArrayList<>());
                subSubjectsMap.get(pid).add(subjectName);
            }
            // Every subject, leaf or not, gets an array sized to the configured section entries;
            // analysis may resize it later.
            resultData.put(subjectName, new BigDecimal[sectionEntry.size()]);
        }

        // Built from every tree row, so a later row with the same subject name replaces the
        // earlier direction.
        subjectName2inOrOutMap = new HashMap<>(8);
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            subjectName2inOrOutMap.put(row.getDynamicObject("subject").getString("name"), row.getString("direct"));
        }

        // 合计行放在最后
        resultData.put(getTotalRowSubjectName(), new BigDecimal[sectionEntry.size()]);
    }


    /**
     * Delimiters for the forex entries in billTypeToSubjectMap; they are passed to String.split,
     * which treats them as regular expressions.
     */
    public static final String SEPARATOR1 = "-,,,-";
    public static final String SEPARATOR2 = ",---,";
}
