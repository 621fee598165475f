/*
 * Builds a repricing-gap report for one gap-analysis bill. It selects rate draft records through
 * the analysis object and maps each record's bill type to a subject in the subject tree. Each cash
 * flow is placed in a time section and converted to the report currency, then stored as one detail
 * header per section and subject, with one entry per flow. analysis() processes up to 5000 drafts
 * per batch and splits large batches over a shared five-thread pool, whose tasks all write into
 * the same detail map and entry list. queryResult() reads saved details back, sums them per
 * section and subject into resultData, can fill a running balance row, and rolls leaf amounts up
 * the tree into a net-gap total row. Both entry points call initParams() first, which rebuilds the
 * section model, titles and subject maps that every later step reads.
 */
package kd.tmc.mrm.business.service.rateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.CounterPartyTypeEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.MatchResult;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

import org.apache.commons.lang3.tuple.Pair;

public class GapAnalysisModel {
    private static final Log logger = LogFactory.getLog(GapAnalysisModel.class);
    /**
     * Quotes already looked up, keyed by the quote name the service returned, holding sell price
     * then buy price. Worker threads share it, so it is a concurrent map. A pair with no quote is
     * cached as one and one, so later flows of that pair skip the service call.
     */
    private ConcurrentHashMap<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new ConcurrentHashMap<>();
    //每批处理的底稿数
    private static final int BATCH_COUNT = 5000;
    /**
     * Number of slices a large batch is cut into and the size of the shared pool. The latch in
     * analysis_mulThread also starts at this count.
     */
    private static final int THREAD_COUNT = 5;
    /**
     * Static, so every model instance shares these five threads.
     */
    private static final ThreadPool threadPool = ThreadPools.getOrCreateFixedThreadPool("GapAnalysis", THREAD_COUNT);
    /**
     * Holds the exception thrown by a worker Task. It is read after the latch opens, to fail the
     * batch.
     */
    private Exception exception;
    /**
     * Synthetic key under which subSubjectsMap lists the subjects that addUpTotalRow sums into the
     * net-gap row.
     */
    private static final Long TOTAL_ENTRY_ROW_ID = 202210241024L;
    //资产科目含义
    private String assetSubjectName;
    //负债科目含义
    private String debtSubjectName;
    //底稿取数日期
    private Date draftTime;
    //区间配置模型
    private SectionCfgModel sectionCfgModel;
    //交易类型和科目的映射Map，其中billType是Key，subjectName是value
    private Map<String, String> billTypeToSubjectMap = new HashMap<>();
    //所有要展示的科目的子科目
    private Map<Long, List<String>> subSubjectsMap = new HashMap<>();
    //区间标题
    private String[] titles;
    //结果数据
    private Map<String, BigDecimal[]> resultData = new LinkedHashMap<>();
    //分析明细数据
    private ConcurrentHashMap<String, DynamicObject> gapAnalysisDetails = new ConcurrentHashMap<>();
    
    /**
     * Set by initParams, so it is null until analysis or queryResult has run.
     */
    public String[] getTitles() {
        return this.titles;
    }
    
    /**
     * Returns the live map. It is keyed by subject name and holds one amount per section, in
     * insertion order, with the net-gap row added last.
     */
    public Map<String, BigDecimal[]> getResultData() {
        return this.resultData;
    }
    
    /**
     * Headers keyed by section index followed by subject name. The method here never saves them;
     * only entries are saved in analysis().
     */
    public ConcurrentMap<String, DynamicObject> getGapAnalysisDetails(){
        return this.gapAnalysisDetails;
    }
    
    /**
     * Maps a parent tree-row id to its child subject names, plus the total key to the leaves
     * summed into net gap.
     */
    public Map<Long, List<String>> getSubSubjectsMap() {
        return subSubjectsMap;
    }
    
    //待保存的明细行List
    private List<DynamicObject> gapAnalysisDetailList = new ArrayList<>();
    //存续性分析单
    private DynamicObject gapAnalysisBill;
    //外汇报价
    private DynamicObject forexQuote;
    //分析对象
    private DynamicObject analysisObj;
    //未来分析对象
    private MulBasedataDynamicObjectCollection futureAnalysisObjCol;
    //科目体系
    private DynamicObject subjectSystem;
    //区间方案
    private DynamicObject sectionCfg;
    //报告货币
    private DynamicObject reportCurrency;
    //应用标识
    String appId;
    //没查询到报价的货币对
    private Set<String> tipPairs;
    
    /**
     * Pulls the forex quote, future analysis objects, section scheme and report currency from the
     * bill. It rejects the build when the bill is null, or when any of these values or the other
     * arguments is empty, except the future objects, which may be empty. No query runs here.
     */
    public GapAnalysisModel(DynamicObject gapAnalysisBill, DynamicObject analysisObj, DynamicObject subjectSystem, String appId) {
        if (gapAnalysisBill == null) {
            throw new KDBizException("Build Gap Analysis Model Exception");
        }
        DynamicObject forexQuote = gapAnalysisBill.getDynamicObject("forexquote");
        // The cast requires this field to be a multi-select base data field.
        MulBasedataDynamicObjectCollection futureAnalysisObjCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("futureanalysisobj");
        DynamicObject sectionCfg = gapAnalysisBill.getDynamicObject("sectioncfg");
        DynamicObject reportCurrency = gapAnalysisBill.getDynamicObject("reportcurrency");
        if (EmptyUtil.isAnyoneEmpty(new Object[]{forexQuote, analysisObj, subjectSystem, sectionCfg, reportCurrency, appId})) {
            throw new KDBizException("Build Gap Analysis Model Exception.");
        }
        this.gapAnalysisBill = gapAnalysisBill;
        this.forexQuote = forexQuote;
        this.analysisObj = analysisObj;
        this.futureAnalysisObjCol = futureAnalysisObjCol;
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.reportCurrency = reportCurrency;
        this.appId = appId;
    }
    
    //主方法
    public void analysis() {
        // Must run first. queryDraftDataPks reads draftTime, the loop needs the section model and
        // subject map, and a fresh tipPairs set is created here.
        initParams();
        Object[] draftIds = queryDraftDataPks();
        int startIndex = 0;
        // endIndex is inclusive. For example, 12000 ids give batches 0–4999, 5000–9999 and
        // 10000–11999; when a batch ends at the last index, endIndex becomes -1 and the loop
        // stops. An empty id array cannot reach here, because queryDraftDataPks throws on empty.
        int endIndex = Math.min(draftIds.length - 1, BATCH_COUNT - 1);
        while (endIndex >= 0) {
            logger.info("startIndex:" + startIndex + "  endIndex:" + endIndex);
            int len = endIndex - startIndex + 1;
            Object[] batchDraftIds = new Object[len];
            System.arraycopy(draftIds, startIndex, batchDraftIds, 0, len);
            //分段查询底稿
            DynamicObject[] draftData = queryDraftData(batchDraftIds);
            //多线程分析底稿，如果有未设置报价的货币对，则不保存数据
            analysis_mulThread(draftData);
            // tipPairs is never emptied during the run, so once a pair lacks a quote, this batch
            // and every later batch skip saving. Batches saved before that stay saved. Entries are
            // cleared either way.
            if (tipPairs.size() == 0) {
                SaveServiceHelper.save(gapAnalysisDetailList.toArray(new DynamicObject[0]));
            }
            gapAnalysisDetailList.clear();
            // 重新赋值，以便下次循环
            if (endIndex == draftIds.length - 1) {
                endIndex = -1;
            } else {
                startIndex = endIndex + 1;
                endIndex = Math.min(draftIds.length - 1, endIndex + BATCH_COUNT);
            }
        }
        // All pairs missing a quote, gathered over every batch, are reported in one message after
        // the loop.
        if (!tipPairs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
                                    "GapAnalysisModel_5", "tmc-mrm-business",
                                    new Object[0]),
                            String.join("、", tipPairs), forexQuote.getString("number")));
        }
    }
    
    //取数方法
    public boolean queryResult(DynamicObject gapAnalysisBill, String appId) {
        // Lays out resultData and subSubjectsMap for the full tree. The subject filter below may
        // replace that layout.
        initParams();
        Object id = gapAnalysisBill.get("id");
        DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview");
        DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs");
        // A null list adds no org condition to the query below.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
        //参考利率
        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("referencerate");
        // An empty selection adds no reference-rate condition. The same rule holds for currencies
        // and subjects.
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(referenceRateRow -> referenceRateRow.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        //币种
        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("currency");
        Set<Long> currencyIdSet = currencyCol.stream().map(currencyRow -> currencyRow.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        //查询科目
        MulBasedataDynamicObjectCollection subjectCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("subjects");
        Set<String> subjectNameSet = subjectCol.stream().map(subjectRow -> subjectRow.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
        // Choosing subjects narrows the layout to the chosen leaves and their ancestors.
        if (!subjectNameSet.isEmpty()) {
            reAssembleSubjectInfo(subjectNameSet);
        }
        //是否计算结余，默认false
        boolean isCalcBalance = gapAnalysisBill.containsProperty("iscalcbalance_ext") ? gapAnalysisBill.getBoolean("iscalcbalance_ext") : false;
        // Details belong to the bill through srcbillid. The other conditions reach into the detail
        // entries and their draft records.
        QFilter qFilter = new QFilter("srcbillid", "=", id);
        if (EmptyUtil.isNoEmpty(referenceRateIdSet)) {
            qFilter.and("entryentity.draftdata.referencerate", "in", referenceRateIdSet);
        }
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("entryentity.draftdata.org", "in", orgIds);
        }
        if (EmptyUtil.isNoEmpty(subjectNameSet)) {
            qFilter.and("subject", "in", subjectNameSet);
        }
        // 查询汇总结果
        DataSet dataSet = QueryServiceHelper.queryDataSet("GapAnalysisEdit", "mrm_gap_analysis_detail", String.join(",", "sectionindex", "subject", "entryentity.gapamount as gapamount"), qFilter.toArray(), null).groupBy(new String[]{"sectionindex", "subject"}).sum("gapamount").finish();
        // false tells the caller there is nothing to show. resultData keeps the zero arrays from
        // initParams.
        if (dataSet.isEmpty()) {
            dataSet.close();
            return false;
        }
        // 区间模型重新赋值，以查询时的区间配置所生成列数为准，防止区间方式被修改。
        Integer sectionCount = sectionCfg.getDynamicObjectCollection("sectionentry").size();
        if (resultData.entrySet().iterator().next().getValue().length != sectionCount) {
            for (Map.Entry<String, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(getInitAmtArray(sectionCount));
            }
        }
        //左侧结余
        if (isCalcBalance) {
            //查询结余科目是否有数据
            String balanceSubjectName = getBalanceSubjectName();
            // Asks whether any detail rows exist for the balance subject under the same bill, org,
            // rate and currency conditions.
            boolean existsBalanceSubjectData = QueryServiceHelper.exists("mrm_gap_analysis_detail", qFilter.and("subject", "=", balanceSubjectName).toArray());
            if (existsBalanceSubjectData && EmptyUtil.isNoEmpty(balanceSubjectName) && (subjectNameSet.isEmpty() || subjectNameSet.contains(balanceSubjectName))) {
                // intoResultData reads the data set to its end, and calcBalance must read every
                // row again, so it gets its own copy.
                DataSet dataSetCopy = dataSet.copy();
                intoResultData(dataSet);
                //计算结余
                calcBalance(balanceSubjectName, dataSetCopy);
                dataSetCopy.close();
            } else {
                intoResultData(dataSet);
            }
        } else {
            intoResultData(dataSet);
        }
        dataSet.close();
        // Roll-up runs last, so parents and the net-gap row include the filled balance cells.
        addUp();
        return true;
    }
    
    /**
     * Writes each summed cell straight into its subject's array at the section index. Subjects
     * missing from resultData, such as those removed by a subject filter, are skipped.
     */
    private void intoResultData(DataSet dataSet) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (resultData.get(row.getString("subject")) == null) {
                continue;
            }
            resultData.get(row.getString("subject"))[row.getInteger("sectionindex")] = row.getBigDecimal("gapamount");
        }
    }
    
    /**
     * Rebuilds the layout for a subject filter by walking tree rows from the deepest level upward,
     * so a parent is kept once a kept child has registered under its row id. For example, with
     * leaves A and B under parent P and only A chosen: A is listed under the total key and under
     * P's id. At P's level, P's id is already a key, so P is kept and listed under its own parent.
     */
    private void reAssembleSubjectInfo(Set<String> subjectNameSet) {
        Integer sectionCount = sectionCfg.getDynamicObjectCollection("sectionentry").size();
        this.resultData.clear();
        this.subSubjectsMap.clear();
        // The total row will sum only the chosen leaves.
        this.subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        // 按过滤的科目重新组装结果数据和子科目映射，从最深层级向上处理
        Integer maxLevel = subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream()
                .map(treeRow -> treeRow.getInt("level"))
                .max(Comparator.comparing(treeLevel -> treeLevel))
                .orElse(0);
        
        for (Integer i = maxLevel; i >= 1; i--) {
            for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (subjectTreeEntryRow.getInt("level") != i) {
                    continue;
                }
                String subjectName = subjectTreeEntryRow.getDynamicObject("subject").getString("name");
                Long rowId = subjectTreeEntryRow.getLong("id");
                Long pid = subjectTreeEntryRow.getLong("pid");
                if (subjectTreeEntryRow.getBoolean("isleaf")
                        && subjectNameSet.contains(subjectName)) {
                    this.subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectName);
                    this.resultData.put(subjectName, getInitAmtArray(sectionCount));
                    if (EmptyUtil.isNoEmpty(pid)) {
                        this.subSubjectsMap.computeIfAbsent(pid, key -> new ArrayList<>());
                        this.subSubjectsMap.get(pid).add(subjectName);
                    }
                } else if (subSubjectsMap.containsKey(rowId)) {
                    this.resultData.put(subjectName, getInitAmtArray(sectionCount));
                    if (EmptyUtil.isNoEmpty(pid)) {
                        this.subSubjectsMap.computeIfAbsent(pid, key -> new ArrayList<>());
                        this.subSubjectsMap.get(pid).add(subjectName);
                    }
                }
            }
        }
        // The net-gap row is put last so it follows every subject in the map's order.
        this.resultData.put(getTotalRowSubjectName(), getInitAmtArray(sectionCount));
    }
    
    /**
     * Starts each section at zero, so later adds and the roll-up never meet null.
     */
    private BigDecimal[] getInitAmtArray(Integer sectionCount) {
        BigDecimal[] a = new BigDecimal[sectionCount];
        for (Integer i = 0; i < sectionCount; i++) {
            a[i] = BigDecimal.ZERO;
        }
        return a;
    }
    
    /**
     * For each section from 1 upward, a non-positive balance cell is replaced by the previous
     * section's balance plus that previous section's summed gap of all other subjects. For
     * example, balance [100, 0, 0] with other gaps [-30, 20] gives section 1 = 100 - 30 = 70 and
     * section 2 = 70 + 20 = 90. Section 0 is never changed.
     */
    private void calcBalance(String balanceSubjectName, DataSet dataSetCopy) {
        //其他科目各区间的缺口合计
        String filterStr = String.format("subject != '%s'", balanceSubjectName);
        DataSet otherSubjectDataSet = dataSetCopy.filter(filterStr).groupBy(new String[]{"sectionindex"}).sum("gapamount").finish();
        LinkedHashMap<Integer, BigDecimal> otherSubjectGapSumMap = new LinkedHashMap<>(8);
        while (otherSubjectDataSet.hasNext()) {
            Row row = otherSubjectDataSet.next();
            otherSubjectGapSumMap.put(row.getInteger("sectionindex"), row.getBigDecimal("gapamount"));
        }
        otherSubjectDataSet.close();
        Integer maxIndex = sectionCfg.getDynamicObjectCollection("sectionentry").size() - 1;
        for (Integer i = 1; i <= maxIndex; i++) {
            if (resultData.get(balanceSubjectName)[i].compareTo(BigDecimal.ZERO) <= 0) {
                // A section with no rows from other subjects adds zero.
                BigDecimal otherSubjectLastSectionSumGap = otherSubjectGapSumMap.get(i - 1) != null ? otherSubjectGapSumMap.get(i - 1) : BigDecimal.ZERO;
                resultData.get(balanceSubjectName)[i] = resultData.get(balanceSubjectName)[i - 1].add(otherSubjectLastSectionSumGap);
            }
        }
    }
    
    //获取结余科目名称
    private String getBalanceSubjectName() {
        //遍历科目树的叶节点，找到映射银行余额的科目
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            // Returns the first mapped leaf whose condition lists the bank-balance bill type, or
            // null when no leaf does.
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_rate_draft_data");
                FilterBuilder fb = new FilterBuilder(dataType, condition, true);
                fb.buildFilter(true);
                List<SimpleFilterRow> filterRow = condition.getFilterRow();
                // Only the first filter row is read, so a mapping must keep its bill-type list
                // there. initSubjectInfo follows the same rule.
                SimpleFilterRow simpleFilterRow = filterRow.get(0);
                List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    if ("bei_bankbalance".equals(baseDataId.getValue())) {
                        return subjectTreeEntryRow.getDynamicObject("subject").getString("name");
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Derives the state every later step reads: draft date, section model and titles, subject maps
     * and zero arrays, direction labels, and an empty tipPairs set.
     */
    private void initParams() {
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        this.draftTime = draft.getDate("draftcreatetime");
        // Fails before any query runs, because section matching and the past-flow filter both
        // depend on this date.
        if (this.draftTime == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "GapAnalysisModel_0", "tmc-mrm-business", new Object[0]));
        }
        // 处理时间
        this.draftTime = TcDateUtils.truncateDate(this.draftTime);
        // 区间配置模型
        this.sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime);
        this.titles = sectionCfgModel.getSectionTitles();
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        //初始化映射表及树科目
        initSubjectInfo(sectionEntry.size());
        // These labels go into each header's subjecttype according to the subject's direction.
        this.assetSubjectName = ResManager.loadKDString("流入", "SensitivityAnalysisEdit_11", "tmc-mrm-formplugin", new Object[0]);
        this.debtSubjectName = ResManager.loadKDString("流出", "SensitivityAnalysisEdit_12", "tmc-mrm-formplugin", new Object[0]);
        // 没有查询到报价的货币对
        this.tipPairs = ConcurrentHashMap.newKeySet(8);
    }
    
    /**
     * The net-gap label is also the resultData key of the total row.
     */
    private String getTotalRowSubjectName() {
        return ResManager.loadKDString("净缺口", "GapAnalysisModel_14", "tmc-mrm-business", new Object[0]);
    }
    
    /**
     * Collects ids of the draft records to analyse. It starts from the analysis object's own draft
     * and filter, ORs in future (predict) records when future analysis objects are set, then adds
     * org and counterparty conditions. It throws when nothing matches before the counterparty
     * step, and again when nothing matches after it.
     */
    private Object[] queryDraftDataPks() {
        // 通过分析对象筛选出底稿。
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        //底稿主键过滤器
        QFilter filter = new QFilter("ratedraft", "=", draft.getPkValue());
        //底稿过滤条件
        String filterStr = analysisObj.getString("filterconditionstr_tag");
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_rate_draft_data", filterStr);
        // A null schema filter leaves the draft key as the only condition.
        if (schemaFilter != null) {
            filter.and(schemaFilter);
        }
        //未来影响的分析对象一起分析
        if (EmptyUtil.isNoEmpty(futureAnalysisObjCol)) {
            Set<Long> futureAnalysisIdSet = futureAnalysisObjCol.stream()
                    .map(futureRow -> futureRow.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
            DynamicObject[] futureAnalysisObjs = BusinessDataServiceHelper.load("mrm_analysisobj", "filterconditionstr,filterconditionstr_tag", new QFilter("id", "in", futureAnalysisIdSet).toArray());
            //若有一个为空则都取未来数
            boolean anyWithoutFilter = Arrays.stream(futureAnalysisObjs).anyMatch(futureObj -> EmptyUtil.isEmpty(futureObj.getString("filterconditionstr_tag")));
            QFilter predictFilter = new QFilter("predict", "=", true);
            // Future records qualify when they have no end date or a cash flow dated on or after
            // the draft date. This is why initParams must run before this method.
            predictFilter.and(QFilter.isNull("enddate").or("capcashflowentry.capdate", ">=", this.draftTime));
            if (!anyWithoutFilter) {
                QFilter futureAnalysisObjFilter = null;
                for (DynamicObject futureAnalysisObj : futureAnalysisObjs) {
                    String futureAnalysisObjFilterStr = futureAnalysisObj.getString("filterconditionstr_tag");
                    QFilter singleFilter = QFilterHelper.getFilter("mrm_rate_draft_data", futureAnalysisObjFilterStr);
                    // A future object whose filter string yields no condition drops all object
                    // filters, the same as the case where some filter is empty.
                    if (singleFilter == null) {
                        futureAnalysisObjFilter = null;
                        break;
                    }
                    if (futureAnalysisObjFilter == null) {
                        futureAnalysisObjFilter = singleFilter;
                    } else {
                        futureAnalysisObjFilter.or(singleFilter);
                    }
                }
                if (futureAnalysisObjFilter != null) {
                    predictFilter.and(futureAnalysisObjFilter);
                }
            }
            filter.or(predictFilter);
        }
        // 权限组织过滤
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        // 数据空判断
        if (!QueryServiceHelper.exists("mrm_rate_draft_data", filter.toArray())) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象无数据，重定价缺口计算为空，请重新选择分析对象。", "GapAnalysisModel_16", "tmc-mrm-business", new Object[0]));
        }
        // 添加交易对手过滤
        String counterPartyType = this.gapAnalysisBill.getString("counterpartytype");
        String counterPartyText = null;
        Object[] counterPartyIds = null;
        if (CounterPartyTypeEnum.BD_FINORGINFO.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyFinOrgCol = this.gapAnalysisBill.getDynamicObjectCollection("counterpartyfinorgs");
            counterPartyIds = counterPartyFinOrgCol.stream()
                    .map(finOrgRow -> finOrgRow.getDynamicObject("fbasedataid").getLong("id"))
                    .toArray();
        } else if (CounterPartyTypeEnum.BOS_ORG.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyOrgCol = this.gapAnalysisBill.getDynamicObjectCollection("counterpartyorgs");
            counterPartyIds = counterPartyOrgCol.stream()
                    .map(orgRow -> orgRow.getDynamicObject("fbasedataid").getLong("id"))
                    .toArray();
        } else if (CounterPartyTypeEnum.BD_BIZPARTNER.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyBizPartnerCol = this.gapAnalysisBill.getDynamicObjectCollection("counterpartybizpartners");
            counterPartyIds = counterPartyBizPartnerCol.stream()
                    .map(bizPartnerRow -> bizPartnerRow.getDynamicObject("fbasedataid").getLong("id"))
                    .toArray();
        } else if (CounterPartyTypeEnum.FBD_OTHER.getValue().equals(counterPartyType)) {
            counterPartyText = this.gapAnalysisBill.getString("counterpartyother");
        }
        if (EmptyUtil.isNoEmpty(counterPartyType)) {
            filter.and("counterpartytype", "=", counterPartyType);
        }
        if (EmptyUtil.isNoEmpty(counterPartyIds)) {
            filter.and("counterparty", "in", counterPartyIds);
        }
        if (EmptyUtil.isNoEmpty(counterPartyText)) {
            filter.and("counterpartytext", "=", counterPartyText);
        }
        // The set keeps each id once, even when the query returns it more than once. The order of
        // the returned ids is the set's order.
        Set<Object> idSet = new HashSet<>(999);
        DataSet rows = QueryServiceHelper.queryDataSet("GapAnalysisModel.queryDraftDataPks", "mrm_rate_draft_data", "id", filter.toArray(), null);
        while (rows.hasNext()) {
            Row row = rows.next();
            idSet.add(row.get("id"));
        }
        rows.close();
        if (idSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("根据选择的分析对象和交易对手没有查询到数据,请重新选择。", "GapAnalysisModel_17", "tmc-mrm-business", new Object[0]));
        }
        return idSet.stream().toArray();
    }
    
    /**
     * 分批次查询底稿
     *
     * @param draftIds 符合条件的底稿主键数组
     * @return 底稿数据
     */
    private DynamicObject[] queryDraftData(Object[] draftIds) {
        // Listing capdate, capamount and raconfirmdate loads the cash-flow and rate-adjust entries
        // that analysis() reads.
        QFilter filter = new QFilter("id", "in", draftIds);
        return BusinessDataServiceHelper.load("mrm_rate_draft_data", String.join(",", "billno", "predict", "currency", "enddate", "amount", "ratetype", "referencerate", "billtype", "capdate", "capamount", "raconfirmdate"), new QFilter[] {filter});
    }
    
    /**
     * 按照线程数切割数组
     */
    private List<DynamicObject[]> split(DynamicObject[] draftData) {
        // 如果数据量较低，不启用多线程。
        if (EmptyUtil.isEmpty(draftData) || draftData.length <= 1000) {
            // An empty list tells the caller to analyse on the current thread. This covers empty
            // input and batches of up to 1000 drafts.
            return Collections.emptyList();
        }
        // The last slice takes the remainder. For example, 5003 drafts give a chunk size of 1000;
        // slices 0–3 hold 1000 drafts each and slice 4 holds indices 4000–5002, which is 1003
        // drafts.
        int chunkSize = draftData.length / THREAD_COUNT;
        List<DynamicObject[]> list = new ArrayList<>(THREAD_COUNT);
        for (int j = 0; j < THREAD_COUNT; j++) {
            int min = j * chunkSize;
            int max = (j + 1) * chunkSize - 1;
            if (j == THREAD_COUNT - 1) {
                max += draftData.length % THREAD_COUNT;
            }
            DynamicObject[] data = new DynamicObject[max - min + 1];
            list.add(data);
            int index = 0;
            for (int k = min; k <= max; k++) {
                data[index] = draftData[k];
                index++;
            }
        }
        return list;
    }
    
    //启用多线程分析底稿数据
    private void analysis_mulThread(DynamicObject[] draftData) {
        // Small batches run inline. Otherwise each slice goes to the shared pool and this thread
        // blocks until the latch reaches zero.
        List<DynamicObject[]> list = split(draftData);
        if (list.isEmpty()) {
            analysis(draftData);
        } else {
            //设置计数器
            CountDownLatch latch = new CountDownLatch(THREAD_COUNT);
            for (DynamicObject[] data : list) {
                threadPool.execute(new Task(data, latch));
            }
            try {
                //执行任务，等待被唤醒
                latch.await();
            } catch (InterruptedException e) {
                logger.error("GapAnalysisEdit Thread Sleep InterruptedException.");
                logger.error(e);
                Thread.currentThread().interrupt();
                throw new KDBizException("Thread Sleep InterruptedException.");
            }
            // Checked only after the wait ends. A failing task counts the latch down extra times,
            // so the wait can end while other slices are still running.
            if (exception != null) {
                logger.error(exception);
                throw new KDBizException(exception.getMessage() + "");
            }
        }
    }
    
    //分析底稿数据，生成缺口明细
    private void analysis(DynamicObject[] draftData) {
        // On worker threads, this writes to the shared concurrent maps and sets, and reaches the
        // entry list only through the synchronized newDetailRow. Each draft object belongs to one
        // slice.
        for (DynamicObject draftBill : draftData) {
            //科目
            String billType = draftBill.getDynamicObject("billtype").getString("number");
            // Bill types that no mapped leaf claims are skipped.
            String subjectName = billTypeToSubjectMap.get(billType);
            if (subjectName == null) {
                continue;
            }
            //操作符，流入或流出
            Optional<DynamicObject> subject = subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream().filter(row -> StringUtils.equals(subjectName, row.getDynamicObject("subject").getString("name"))).findFirst();
            String inOrOut = subject.isPresent() ? subject.get().getString("direct") : "";
            // Drafts without a currency make no detail, because conversion and the entry's
            // currency need it.
            if (draftBill.getDynamicObject("currency") == null) {
                continue;
            }
            // 根据底稿类型，获取资金计划
            //获取币种
            String billCurrency = draftBill.getDynamicObject("currency").getString("number");
            //取到期日
            Date endDate = draftBill.getDate("enddate");
            DynamicObject[] capCashFlowRows;
            // Balance types and drafts with an end date keep their own cash flows, except undated
            // ones and those dated before the draft date.
            if ("ifm_accountbalance".equals(billType) || "bei_bankbalance".equals(billType) || endDate != null) {
                //资金计划分录，单据日期在取数日期后
                //过滤掉过去的资金计划
                capCashFlowRows = draftBill.getDynamicObjectCollection("capcashflowentry")
                        .stream()
                        .filter(cashFlowRow -> cashFlowRow.getDate("capdate") != null && !cashFlowRow.getDate("capdate").before(this.draftTime))
                        .toArray(DynamicObject[]::new);
            } else {
                //没有到期日的单据，以单据金额生成一条资金计划
                draftBill.getDynamicObjectCollection("capcashflowentry").clear();
                draftBill.getDynamicObjectCollection("rateadjustentry").clear();
                DynamicObject capCashFlowRow = draftBill.getDynamicObjectCollection("capcashflowentry").addNew();
                capCashFlowRow.set("capamount", draftBill.getBigDecimal("amount"));
                capCashFlowRows = new DynamicObject[] {capCashFlowRow};
            }
            //固定或协定利率的贷款、存款及余额类单据，直接按资金计划日期映射区间
            if (("cfm_loanbill_b_l".equals(billType) || "cfm_loanbill_e_l".equals(billType) || "cfm_loanbill_bond".equals(billType))
                    && (RateTypeEnum.FIXED.getValue().equals(draftBill.get("ratetype")) || RateTypeEnum.AGREE.getValue().equals(draftBill.get("ratetype")))
                    || ("cim_finsubscribe".equals(billType)
                    || "cim_deposit".equals(billType)
                    || "cim_noticedeposit".equals(billType)
                    ||"bei_bankbalance".equals(billType)
                    || "ifm_accountbalance".equals(billType))) {
                for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                    DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];
                    MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));
                    int index = matchResult.getIndex();
                    String rule = matchResult.getDesc();
                    //处理资金计划金额，若是交易币种和汇总币种不一致，则处理汇率转换
                    BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                    //生成明细行数据
                    createGapAnalysisDetail(draftBill, subjectName, inOrOut, null, capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                }
            } else {
                //其他单据按下一次利率调整日映射区间
                Optional<Date> dateOptional = draftBill.getDynamicObjectCollection("rateadjustentry").stream().map(adjustRow -> adjustRow.getDate("raconfirmdate")).filter(adjustDate -> adjustDate != null && draftTime.before(adjustDate)).min(Comparator.naturalOrder());
                if (dateOptional.isPresent()) {
                    //取晚于分析日的最早利率调整日；
                    //资金计划日期不晚于调整日的按资金计划日期映射区间，否则按调整日映射区间
                    Date rateAdjustDate = dateOptional.get();
                    for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                        DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];
                        Date date = capCashFlowRow.getDate("capdate");
                        // For example, with an adjust date of 30 June, a flow on 10 June maps by
                        // 10 June, while a flow on 15 August, or an undated flow, maps by 30 June.
                        if (date != null && date.compareTo(rateAdjustDate) <= 0) {
                            MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));
                            int index = matchResult.getIndex();
                            String rule = matchResult.getDesc();
                            BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                            createGapAnalysisDetail(draftBill, subjectName, inOrOut, rateAdjustDate, capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                        } else {
                            MatchResult matchResult = sectionCfgModel.get(rateAdjustDate);
                            int index = matchResult.getIndex();
                            String rule = matchResult.getDesc();
                            BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                            createGapAnalysisDetail(draftBill, subjectName, inOrOut, rateAdjustDate, rateAdjustDate, cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                        }
                    }
                } else {
                    for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                        DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];
                        MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));
                        int index = matchResult.getIndex();
                        String rule = matchResult.getDesc();
                        BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                        createGapAnalysisDetail(draftBill, subjectName, inOrOut, null, capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                    }
                }
            }
        }
    }
    
    /**
     * Finds or creates the header for this section and subject, then adds one entry pointing at
     * it. Header ids are generated when the header is created, so entries can set pid before
     * anything is saved.
     */
    private void createGapAnalysisDetail(DynamicObject draftBill, String subjectName, String inOrOut, Date rateAdjustDate, Date gapDate, int cashFlowNo, DynamicObject capCashFlowRow, int index, BigDecimal gapAmount, String rule) {
        // A cash flow outside every section makes no detail.
        if (index == -1) {
            return;
        }
        //如果key值相同 则一条数据
        if (this.gapAnalysisDetails.get(index + subjectName) == null) {
            DynamicObject gapAnalysisDetail = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis_detail");
            //单据主键
            long[] ids = DBServiceHelper.genLongIds("mrm_gap_analysis_detail", 1);
            gapAnalysisDetail.set("id", ids[0]);
            //区间数据
            gapAnalysisDetail.set("section", this.titles[index]);
            //科目名字
            gapAnalysisDetail.set("subject", subjectName);
            //存续性分析单中，选中的 汇总币种
            gapAnalysisDetail.set("currency", this.reportCurrency.getPkValue());
            //科目含义
            gapAnalysisDetail.set("subjecttype", "in".equals(inOrOut) ? assetSubjectName : debtSubjectName);
            gapAnalysisDetail.set("sectionindex", index);
            //缓存明细
            this.gapAnalysisDetails.putIfAbsent(index + subjectName, gapAnalysisDetail);
        }
        DynamicObject detailRow = this.newDetailRow();
        detailRow.set("pid", this.gapAnalysisDetails.get(index + subjectName).get("id"));
        //明细行数据
        detailRow.set("viewdraftdata", ResManager.loadKDString("查看", "GapAnalysisModel_15", "tmc-mrm-business", new Object[0]));
        detailRow.set("draftdata", draftBill.getPkValue());
        //交易币种
        detailRow.set("entrycurrency", draftBill.getDynamicObject("currency").getPkValue());
        //资金计划序号
        if (EmptyUtil.isNoEmpty(capCashFlowRow.getDate("capdate"))) {
            detailRow.set("capcashflowno", cashFlowNo + 1);
        }
        //日期
        detailRow.set("date", capCashFlowRow.getDate("capdate"));
        //下一次利率调整日期
        detailRow.set("nextdate", rateAdjustDate);
        //出缺口日期(出差额数据)
        detailRow.set("gapdate", gapDate);
        //原始值
        detailRow.set("amount", capCashFlowRow.getBigDecimal("capamount"));
        //规则描述
        detailRow.set("ruledesc", rule);
        //缺口金额
        detailRow.set("gapamount", gapAmount.setScale(2, RoundingMode.HALF_UP));
        //数据类型
        detailRow.set("datatype", draftBill.getBoolean("predict") ? AnalysisObjTypeEnum.FUTURE.getValue() : AnalysisObjTypeEnum.CURRENT.getValue());
    }
    
    //新建明细行数据
    private synchronized DynamicObject newDetailRow() {
        // Synchronized because worker threads share gapAnalysisDetailList, which is a plain
        // ArrayList.
        DynamicObject detailRow = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis_detail_e");
        this.gapAnalysisDetailList.add(detailRow);
        return detailRow;
    }
    
    /**
     * Checks the cache for the direct pair, then for the inverse pair, and otherwise asks the
     * quote service for the direct pair, caching the result under the quote's own name. A quote
     * that starts with the report currency divides the amount by the sell price to 10 places; any
     * other quote multiplies by the buy price. For example, 100 USD into CNY with quote USD/CNY at
     * buy 7.1 gives 710; with quote CNY/USD at sell 0.14 it gives 714.2857142857.
     */
    private BigDecimal exChangeAmount(String billCurrency, String reportCurrency, DynamicObject forexQuote, BigDecimal amount) {
        // An empty bill currency returns the amount unchanged.
        if (EmptyUtil.isEmpty(billCurrency)) {
            return amount;
        }
        String pair = billCurrency + "/" + reportCurrency;
        String inversePair = reportCurrency + "/" + billCurrency;
        String fxQuote;
        BigDecimal sellPrice;
        BigDecimal buyPrice;
        if (this.forexQuoteCache.containsKey(pair)) {
            Pair<BigDecimal, BigDecimal> v = this.forexQuoteCache.get(pair);
            fxQuote = pair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else if (this.forexQuoteCache.containsKey(inversePair)) {
            Pair<BigDecimal, BigDecimal> v = this.forexQuoteCache.get(inversePair);
            fxQuote = inversePair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else {
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(
                    forexQuote.getLong("id"),
                    pair, null, null);
            // The missing pair is cached as one and one. Later flows of this pair find that entry,
            // whose name does not start with the report currency, so they are multiplied by one.
            if (info == null) {
                tipPairs.add(pair);
                this.forexQuoteCache.put(pair, Pair.of(BigDecimal.ONE, BigDecimal.ONE));
                return amount;
            }
            fxQuote = info.getFxquote();
            sellPrice = info.getSellPrice();
            buyPrice = info.getBuyPrice();
            this.forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
        }
        // Decides direction by the prefix of the quote name. A fresh lookup may return an inverse
        // quote even though the direct pair was asked for.
        if (fxQuote.startsWith(reportCurrency)) {
            if (EmptyUtil.isEmpty(sellPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("外汇报价【%1s】中货币对为【%2s】的卖出价为空，请检查。",
                                "GapAnalysisModel_4", "tmc-mrm-business",
                                new Object[0]),
                        forexQuote.get("number"), pair));
            }
            //division 除并指定精度
            return amount.divide(sellPrice, 10, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(buyPrice);
        }
    }
    
    //获取缺口金额
    private BigDecimal getGapAmount(DynamicObject capCashFlowRow, int index, String inOrOut, String billCurrency) {
        // Index -1 means outside every section, so the result is zero with no conversion.
        // createGapAnalysisDetail drops such flows anyway.
        if (index != -1) {
            BigDecimal amount = capCashFlowRow.getBigDecimal("capamount");
            // Conversion runs only when the bill currency differs from the report currency number.
            if (!reportCurrency.getString("number").equals(billCurrency)) {
                //按外汇报价折算为汇总币种
                amount = exChangeAmount(billCurrency, reportCurrency.getString("number"), forexQuote, amount);
            }
            // Outflows are stored negative, so summing a section gives inflow minus outflow.
            if ("out".equals(inOrOut)) {
                amount = amount.negate();
            }
            return amount;
        } else {
            return BigDecimal.ZERO;
        }
    }
    
    /**
     * Adds each registered child's amounts into its parent, level by level, from one above the
     * deepest level up to level 1, so a level-2 subtotal is complete before level 1 reads it. It
     * then fills the net-gap row from the leaf list. A tree with no rows throws.
     */
    private void addUp() {
        //补充加总
        Optional<Integer> maxSubjectLevelOptional = subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream().map(row -> row.getInt("level")).max(Comparator.comparingInt(level -> level));
        if (!maxSubjectLevelOptional.isPresent()) {
            throw new KDBizException("max subject level not find.");
        }
        int maxSubjectLevel = maxSubjectLevelOptional.get();
        //从最底层一级一级的加总
        for (int i = maxSubjectLevel - 1; i >= 1; i--) {
            for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (i != row.getInt("level")) {
                    continue;
                }
                // Rows with no registered children keep whatever intoResultData wrote.
                List<String> subSubjectNames = this.subSubjectsMap.get(row.getLong("id"));
                if (subSubjectNames == null) {
                    continue;
                }
                String subjectName = row.getDynamicObject("subject").getString("name");
                BigDecimal[] amounts = this.resultData.get(subjectName);
                for (String subSubject : subSubjectNames) {
                    BigDecimal[] subAmounts = this.resultData.get(subSubject);
                    // Null cells on either side count as zero and are set to zero in place.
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
        this.addUpTotalRow(subSubjectsMap, getTotalRowSubjectName());
    }
    
    /**
     * Net gap per section is the sum of the subjects listed under the total key. Because outflows
     * are negative, this is inflow minus outflow.
     */
    private void addUpTotalRow(Map<Long, List<String>> subSubjectsMap, String totalRowSubjectName) {
        BigDecimal[] amounts = this.resultData.get(totalRowSubjectName);
        List<String> subSubjectNames = subSubjectsMap.get(TOTAL_ENTRY_ROW_ID);
        for (String subSubject : subSubjectNames) {
            BigDecimal[] subAmounts = this.resultData.get(subSubject);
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
     * Builds the full-tree layout. Every tree row gets a zero array and is listed under its parent
     * id. Mapped leaves fill billTypeToSubjectMap from their first filter row and are listed under
     * the total key. A bill type mapped by two leaves ends up with the later row's subject.
     */
    private void initSubjectInfo(int sectionCount) {
        this.subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            String subjectName = subjectTreeEntryRow.getDynamicObject("subject").getString("name");
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                List<SimpleFilterRow> filterRow = condition.getFilterRow();
                SimpleFilterRow simpleFilterRow = filterRow.get(0);
                List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    this.billTypeToSubjectMap.put((String) baseDataId.getValue(), subjectName);
                }
                this.subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectName);
            }
            Long pid = subjectTreeEntryRow.getLong("pid");
            // Rows with an empty pid are listed under no parent.
            if (EmptyUtil.isNoEmpty(pid)) {
                this.subSubjectsMap.computeIfAbsent(pid, key -> new ArrayList<>());
                this.subSubjectsMap.get(pid).add(subjectName);
            }
            this.resultData.put(subjectName, getInitAmtArray(sectionCount));
        }
        this.resultData.put(getTotalRowSubjectName(), getInitAmtArray(sectionCount));
    }
    
    /**
     * Runs analysis on one slice in the pool and always counts the latch down once. On failure it
     * also stores the exception and counts down THREAD_COUNT more times, so the waiting thread is
     * released without waiting for the other slices.
     */
    private class Task implements Runnable {
        private DynamicObject[] data;
        private CountDownLatch latch;
        
        public Task(DynamicObject[] data, CountDownLatch latch) {
            this.data = data;
            this.latch = latch;
        }
        
        @Override
        public void run() {
            try {
                GapAnalysisModel.this.analysis(data);
            } catch (Exception e) {
                GapAnalysisModel.this.exception = e;
                for (long i = 0; i < THREAD_COUNT; i++) {
                    this.latch.countDown();
                }
            } finally {
                this.latch.countDown();
            }
        }
    }
}
