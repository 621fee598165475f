/*
 * Runs one exchange-rate draft extraction under a cluster mutex, then refreshes the exchange-rate
 * analysis objects. execute takes the lock and calls doExecute, which loads the single enabled
 * draft configuration and turns its rows into DraftCfgEntry items. It then rejects duplicate or
 * concurrent runs, creates or reloads the draft, and runs one ExRateDataGetHandler per entry,
 * recording each source's row count on the draft. The draftDO and taskLog fields are shared state:
 * buildRateDraft must set draftDO before the extraction loop, insertDraftEntry and
 * updateAnalysisObj read it, and taskLog collects the result.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetContext;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetTaskLog;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetHandler;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecObjEnum;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecStatusEnum;

public class ExRateDataGetService {

    private static Log logger = LogFactory.getLog(ExRateDataGetService.class);

    /**
     * LOCKID, the entity name and LOCKKEY together identify the mutex; acquiring and releasing it
     * must use the same three values.
     */
    private static final String LOCKID = "exrate_drafttask_lockid";
    private static final String LOCKKEY = "GetExRateDraftData";

    /**
     * Set by buildRateDraft during doExecute; until then it is null, so the extraction loop and
     * updateAnalysisObj depend on buildRateDraft having run first.
     */
    private DynamicObject draftDO;
    /**
     * One task log per service instance; doExecute initialises, ends and persists it, so an
     * instance is meant for a single run.
     */
    private DataGetTaskLog taskLog = DataGetTaskLog.createTaskLog();

    /**
     * Requires exactly one enabled configuration: zero or several throw KDBizException, which
     * doExecute turns into a FAILED task log rather than propagating.
     */
    protected DynamicObject readDraftConfig() {
        QFilter filter = new QFilter("enable", "=", true);
        DynamicObjectCollection configs = QueryServiceHelper.query("mrm_exrate_draft_cfg", "id",
                filter.toArray());
        if (EmptyUtil.isEmpty(configs)) {
            throw new KDBizException(ResManager.loadKDString("未查询到启用的“汇率底稿配置”，请检查。", "ExRateDataGetService_0", "tmc-mrm-business", new Object[0]));
        } else if (configs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("存在多条启用的“汇率底稿配置”，请检查。", "ExRateDataGetService_1", "tmc-mrm-business", new Object[0]));
        }
        // The query fetched only ids, so the full record with its entry rows is loaded separately
        // here.
        return BusinessDataServiceHelper.loadSingle(configs.get(0).get("id"), "mrm_exrate_draft_cfg");
    }

    public void execute(DataGetParam param) {
        // If the mutex is held elsewhere, no extraction happens and only a failure log is written;
        // the caller gets no exception.
        boolean isLock = MutexServiceHelper.request(LOCKID, "mrm_exrate_draft", LOCKKEY);
        try {
            if (isLock) {
                // 取数逻辑
                doExecute(param);
            } else {
                Long draftId = param.getDraftId();
                DynamicObject draft = null;
                // A draft is loaded only for a positive id, so the failure log is tied to an
                // existing draft when updating and gets null for a new-draft run.
                if (draftId != null && draftId > 0L) {
                    draft = TmcDataServiceHelper.loadSingle(draftId, "mrm_exrate_draft");
                }
                DataGetTaskLog.createFailLog(draft, param.getTaskId(), DraftLogTypeEnum.EXRATE.getValue()
                        , ExecObjEnum.EXRATE_DRAFT.getValue(), param.getExecTypeEnum().getValue(),
                        DateUtils.getCurrentDate(), param.getExecOpEnum().getValue(),
                        ResManager.loadKDString("获取不到网络互斥，可能存在正在执行的任务，请检查。", "ExRateDataGetService_7", "tmc-mrm-business", new Object[0]));
            }

        } catch (Exception e) {
            logger.error(e);
            // Errors are logged and rethrown; the finally block still releases the mutex, but only
            // if this call acquired it.
            throw e;
        } finally {
            if (isLock) {
                MutexServiceHelper.release(LOCKID, "mrm_exrate_draft", LOCKKEY);
            }
        }
    }

    /**
     * Early failures, namely a configuration error, no sources or a duplicate run, end and persist
     * the task log and return before any draft is created or touched.
     */
    public void doExecute(DataGetParam param) {
        String execType = param.getExecTypeEnum().getValue();
        long beginTime = System.currentTimeMillis();
        taskLog.initMainTask(param.getTaskId(), DraftLogTypeEnum.EXRATE.getValue(), ExecObjEnum.EXRATE_DRAFT.getValue()
                , param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());
        List<DraftCfgEntry> ruleCfgEntryList;
        try {
            // 读取底稿配置
            DynamicObject draftConfig = readDraftConfig();
            // 解析取数配置
            ruleCfgEntryList = parseRuleCfg(draftConfig, param);
            if (EmptyUtil.isEmpty(ruleCfgEntryList)) {
                logger.info("没有配置数据源。");
                taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), ResManager.loadKDString("没有配置数据源。", "ExRateDataGetService_2", "tmc-mrm-business", new Object[0]));
                taskLog.persist(true);
                return;
            }
        } catch (Exception e) {
            taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), e.getMessage());
            taskLog.persist(true);
            return;
        }

        // 校验是否存在正在执行或重复的取数任务
        String errmsg = checkIfTaskRunning(param);
        if (EmptyUtil.isNoEmpty(errmsg)) {
            taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), errmsg);
            taskLog.persist(true);
            return;
        }
        logger.info("开始抽取底稿数据");
        int totalCount = 0;
        boolean hasError = false;
        // 创建/更新汇率底稿
        buildRateDraft(param);

        // 初始化任务子日志
        taskLog.initSubTask(ruleCfgEntryList);
        taskLog.initDraft(draftDO);
        try {
            // Each entry gets a fresh context sharing the same draft, parameters and task log; the
            // per-source counts are summed, e.g. counts of 5 and 12 give totalCount 17.
            for (DraftCfgEntry cfg : ruleCfgEntryList) {
                DataGetContext cxt = new DataGetContext();
                cxt.setDraftDO(draftDO);
                cxt.setCurrentRuleCfg(cfg);
                cxt.setExecType(execType);
                cxt.setParam(param);
                cxt.setTaskLog(taskLog);

                ExRateDataGetHandler handler = ExRateDataGetHandlerFactory.createDraftDataGetHandler(cfg);
                handler.initContext(cxt);
                // 执行这一笔取数配置
                int count = handler.doExtract();
                // 记录目标实体对应的笔数
                insertDraftEntry(draftDO, cfg.getSourceId(), count);
                // 更新所有取数总数
                totalCount += count;
            }
        } catch (Exception e) {
            hasError = true;
            taskLog.endTaskLog(null,
                    failedMsg(e));
            taskLog.persist(true);
            logger.error(e);
        } finally {
            // The success message is written only when no exception occurred, to avoid overwriting
            // the failure message recorded in the catch block.
            if (!hasError) {
                if (ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
                    taskLog.endTaskLog(null, ResManager.loadKDString("本次成功更新底稿共【%s】条存续汇率业务明细。", "ExRateDataGetService_8", "tmc-mrm-business", new Object[]{totalCount}));
                } else {
                    taskLog.endTaskLog(null, ResManager.loadKDString("本次成功取数共【%s】条存续汇率业务明细。", "ExRateDataGetService_4", "tmc-mrm-business", new Object[]{totalCount}));
                }
                taskLog.persist(true);
            }
            // Runs on both success and failure, so a draft never stays RUNNING after a run; a
            // RUNNING status would block later update runs in checkIfTaskRunning.
            draftDO.set("draftstatus", DraftStatusEnum.FINISH.getValue());
            draftDO.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{draftDO});
        }
        long endTime = System.currentTimeMillis();
        logger.info("完成抽取数{},耗时{}ms", totalCount, (endTime - beginTime));
        // 更新汇率分析对象
        if (!hasError) {
            updateAnalysisObj(param);
        }
    }

    private String failedMsg(Exception e) {
        // The message carries the full stack trace text, not just e.getMessage().
        return ResManager.loadKDString("失败原因：%s", "IntRateDataGetService_2"
                , "tmc-mrm-business", new Object[]{ExceptionUtils.getExceptionStackTraceMessage(e)});
    }

    /**
     * 解析数据源配置，得到取数配置列表
     */
    private List<DraftCfgEntry> parseRuleCfg(DynamicObject draftConfig, DataGetParam param) {
        // In update mode the rows are filtered in place on the loaded configuration collection
        // before being converted.
        DynamicObjectCollection entries = draftConfig.getDynamicObjectCollection("entryentity");
        List<DraftCfgEntry> entryList = new ArrayList<>(entries.size());
        // 如果执行操作是 底稿更新/重取操作，则只取指定数据源
        if (ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
            List<Long> sourceIds = param.getSourceIds();
            if (sourceIds != null && sourceIds.size() > 0) {
                // Only an update with a non-empty sourceIds list narrows the sources. A null or
                // empty list keeps every configured source. Rows are matched by the id of their
                // sourcebill; a row without one is dropped, as the loop below would skip it.
                entries.removeIf(e -> e.getDynamicObject("sourcebill") == null || !sourceIds.contains(e.getDynamicObject("sourcebill").getLong("id")));
            }
        }
        // Rows whose sourcebill is empty yield null from getDraftCfgEntry and are left out, so the
        // list may be shorter than the row count.
        for (DynamicObject row : entries) {
            String ruleId = row.getString("ruleid");
            DynamicObject sourceBill = row.getDynamicObject("sourcebill");
            DraftCfgEntry draftCfgEntry = getDraftCfgEntry(sourceBill, ruleId);
            if (draftCfgEntry != null) {
                entryList.add(draftCfgEntry);
            }
        }
        return entryList;
    }

    /**
     * sourceBill here is the data-source record referenced by the configuration row; its id
     * becomes the entry's source id, and its nested sourcebill and sourceentity supply the bill
     * number, bill name and entity number. Every entry gets the same target entity.
     */
    private DraftCfgEntry getDraftCfgEntry(DynamicObject sourceBill, String ruleId) {
        String targetEntity = getTargetEntity();
        if (!EmptyUtil.isEmpty(sourceBill)) {
            DynamicObject billEntity = sourceBill.getDynamicObject("sourcebill");
            DynamicObject sourceEntity = sourceBill.getDynamicObject("sourceentity");
            return new DraftCfgEntry(sourceBill.getLong("id"),
                    billEntity.getString("number"),
                    billEntity.getString("name"),
                    sourceEntity.getString("number"),
                    targetEntity,
                    ruleId);
        }
        return null;
    }


    /**
     * 执行校验是否存在已执行任务
     */
    protected String checkIfTaskRunning(DataGetParam param) {
        // An empty string means no conflict; doExecute treats any non-empty result as a failure
        // message.
        String msg = "";
        // 如果是底稿更新，则校验当前底稿是否存在正在执行的调度任务，否则校验系统日期下是否已存在底稿
        if (ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
            Long draftId = param.getDraftId();
            // Only a draft whose status is RUNNING blocks an update; a finished draft with this id
            // may be updated again.
            QFilter filter = new QFilter("id", "=", draftId);
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "billno,draftstatus", filter.toArray());
            if (draft != null) {
                String draftStatus = draft.getString("draftstatus");
                if (DraftStatusEnum.RUNNING.getValue().equals(draftStatus)) {
                    msg = ResManager.loadKDString("取数失败，存在正在执行的底稿取数任务，请结束后再试。", "ExRateDataGetService_3", "tmc-mrm-business", new Object[0]);
                }
            }
        } else {
            // Any existing draft created on today's date blocks a new run, whatever its status, so
            // at most one new draft is created per system date.
            QFilter filter = new QFilter("draftcreatedate", "=", DateUtils.getCurrentDate());
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "billno,draftstatus", filter.toArray());
            if (draft != null) {
                msg = ResManager.loadKDString("当前系统日期已存在汇率底稿，不允许重复执行。", "ExRateDataGetService_5", "tmc-mrm-business", new Object[0]);
            }
        }
        return msg;
    }

    /**
     * 底稿版本数据更新后，系统自动更新汇率分析对象
     */
    private void updateAnalysisObj(DataGetParam param) {
        // Non-update runs select enabled objects flagged for automatic update and move them onto
        // the new draft; update runs select flagged objects or those already pointing at this
        // draft and leave their draft reference unchanged.
        QFilter filter = null;
        // 如果是非更新底稿，则更新已启用且勾选“系统自动更新”的汇率分析对象
        if (!ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
            filter = new QFilter("enable", "=", "1")
                    .and("isautoupdate", "=", "1");
        } else {
            // 如果是更新当前底稿，则只更新勾选“系统自动更新”的记录或者引用了当前底稿的记录
            filter = new QFilter("isautoupdate", "=", "1")
                    .or("draft", "=", draftDO.getLong("id"));
        }

        // 创建分析对象任务日志
        DataGetTaskLog anlTaskLog = DataGetTaskLog.createTaskLog();
        // The analysis log is persisted once before the work starts and again in the finally block
        // with its end state.
        anlTaskLog.initMainTask("", DraftLogTypeEnum.EXRATE.getValue(), ExecObjEnum.EXRATE_ANALYSISOBJ.getValue()
                , param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());
        anlTaskLog.initDraft(draftDO);
        anlTaskLog.persist(true);

        // The load and save run in a separate transaction; a failure rolls back only this work, is
        // logged as FAILED and is not rethrown, so the extraction result stands.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject[] anlyObjs = TmcDataServiceHelper.load("mrm_exrate_analysisobj",
                        "draft,isautoupdate,modifytime",
                        filter == null ? new QFilter[]{} : filter.toArray());
                if (EmptyUtil.isEmpty(anlyObjs) || anlyObjs.length == 0) {
                    anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(), ResManager.loadKDString("没有查询到需要更新的分析对象。", "IntRateDataGetService_3", "tmc-mrm-business", new Object[0]));
                } else {
                    int count = 0;
                    long currDraftId = draftDO.getLong("id");
                    // Example: a new-draft run loading three flagged objects points all three at
                    // the current draft, and since draftId then equals currDraftId the count is 3.
                    // In an update run, an unflagged object that references this draft is still
                    // counted because of the draftId match.
                    for (DynamicObject analysisObj : anlyObjs) {
                        long draftId = 0L;
                        // 如果执行操作是非更新，系统自动更新分析对象的执行底稿，否则不更新
                        if (!ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
                            draftId = draftDO.getLong("id");
                            analysisObj.set("draft", draftId);
                        } else {
                            DynamicObject draft = analysisObj.getDynamicObject("draft");
                            if (draft != null) {
                                draftId = draft.getLong("id");
                            }
                        }
                        boolean isautoupdate = analysisObj.getBoolean("isautoupdate");
                        if (isautoupdate || draftId == currDraftId) {
                            count++;
                        }
                        // modifytime is set on every loaded object, counted or not, and all of
                        // them are saved together.
                        analysisObj.set("modifytime", new Date());
                    }
                    SaveServiceHelper.save(anlyObjs);
                    anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(), ResManager.loadKDString("底稿版本数据更新，系统自动更新【%s】条汇率业务分析对象。", "ExRateDataGetService_6", "tmc-mrm-business", new Object[]{count}));
                }
            } catch (Exception e) {
                tx.markRollback();

                anlTaskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), failedMsg(e));
                logger.error(e);
            } finally {
                anlTaskLog.persist(true);
            }
        }
    }

    /**
     * 创建或重取汇率底稿
     */
    protected DynamicObject buildRateDraft(DataGetParam param) {
        // A positive draft id means update: the existing draft is reloaded and marked RUNNING.
        // Otherwise a new draft is built; both paths save immediately in a separate transaction
        // and assign draftDO.
        Long draftid = param.getDraftId();
        // 如果是更新底稿，则直接取出，否则进行创建。
        if (draftid != null && draftid > 0) {
            this.draftDO = TmcDataServiceHelper.loadSingle(draftid, "mrm_exrate_draft");
            this.draftDO.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
            save(draftDO, true);
            return this.draftDO;
        } else {
            DynamicObject rateDraft = createDraft();
            save(rateDraft, true);
            this.draftDO = rateDraft;
            return rateDraft;
        }
    }

    // 创建底稿（状态：执行中）
    private DynamicObject createDraft() {
        // The id is assigned before the code rule is asked for a bill number. The draft starts
        // audited, dated today and RUNNING, and that date is what checkIfTaskRunning matches on
        // later runs.
        DynamicObject rateDraft = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft");
        Long id = DBServiceHelper.genGlobalLongId();
        rateDraft.set("id", id);
        String billNo = CodeRuleServiceHelper.getNumber("mrm_exrate_draft", rateDraft, null);
        rateDraft.set("billno", billNo);
        rateDraft.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        rateDraft.set("draftcreatedate", DateUtils.getCurrentDate());
        rateDraft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
        rateDraft.set("creator", RequestContext.get().getCurrUserId());
        return rateDraft;
    }

    /**
     * With newTrans the save runs in its own transaction and, on failure, is marked for rollback,
     * logged and rethrown; without it the save joins the caller's transaction.
     */
    private void save(DynamicObject dyObj, boolean newTrans) {
        if (newTrans) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{dyObj});
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error(e);
                    throw e;
                }
            }
        } else {
            SaveServiceHelper.save(new DynamicObject[]{dyObj});
        }
    }

    /**
     * Every DraftCfgEntry built from the configuration uses this entity as its target.
     */
    protected static String getTargetEntity() {
        return "mrm_exrate_draft_data";
    }

    // 写入底稿数据源分录明细
    private void insertDraftEntry(DynamicObject draft, Long sourceId, int count) {
        if (draft == null) {
            return;
        }
        // A row's datasource may be a raw id or a loaded object, so both forms are compared. Every
        // matching row gets the new count; only when none matches is a row appended. Example: with
        // rows for sources 101 and 102, sourceId 101 updates that row and sourceId 103 adds a
        // third row.
        DynamicObjectCollection entries = draft.getDynamicObjectCollection("entryentity");
        boolean insert = true;
        for (DynamicObject entry : entries) {
            Object datasource = entry.get("datasource");
            if (datasource instanceof Long) {
                Long datasourceId = (Long) datasource;
                if (datasourceId.equals(sourceId)) {
                    entry.set("count", count);
                    insert = false;
                }
            }
            if (datasource instanceof DynamicObject) {
                DynamicObject data = (DynamicObject) datasource;
                if (data.getLong("id") == sourceId) {
                    entry.set("count", count);
                    insert = false;
                }
            }
        }
        if (insert) {
            DynamicObject dynamicObject = entries.addNew();
            dynamicObject.set("datasource", sourceId);
            dynamicObject.set("count", count);
        }
    }
}
