/*
 * Builds or refreshes an interest-rate draft by pulling data from each configured data source,
 * then links analysis objects to the result. execute guards the run with a network mutex and hands
 * off to doExecute. doExecute opens a task log, reads the single enabled draft configuration,
 * rejects conflicting runs, and commits the draft as RUNNING in its own transaction. Each source
 * handler then runs inside one shared new transaction, and its row count is recorded as a draft
 * entry; the draft is set to FINISH whatever the outcome. Analysis objects are updated only after
 * a successful run, under a separate task log and transaction.
 */
package kd.tmc.mrm.business.service.integrate.draft.intrate;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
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
import kd.tmc.mrm.business.service.integrate.draft.common.DraftCfgParser;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecObjEnum;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecStatusEnum;

/**
 * 利率底稿取数入口
 */
public class IntRateDataGetService {

    private static Log logger = LogFactory.getLog(IntRateDataGetService.class);
    /**
     * The lock id, the entity name mrm_rate_draft and this key together identify the mutex that
     * execute requests and later releases.
     */
    private static final String LOCKID = "inrate_drafttask_lockid";
    private static final String LOCKKEY = "GetInRateDraftData";
    /**
     * Set by buildRateDraft and read afterwards by insertDraftEntry, the final FINISH save and
     * updateAnalysisObj, so those steps must run after buildRateDraft.
     */
    private DynamicObject intRateDraftDO;//利率底稿主表
    /**
     * Created with the service instance rather than per call, so every doExecute on the same
     * instance works through this one log object.
     */
    private DataGetTaskLog taskLog = DataGetTaskLog.createTaskLog();//底稿任务日志

    public void execute(DataGetParam param) {
        // 1.获取互斥锁
        boolean isLock = MutexServiceHelper.request(LOCKID, "mrm_rate_draft", LOCKKEY);
        // The finally block releases the mutex only when request returned true, so a refused
        // request never leads to a release call.
        try {
            if (isLock) {
                // 2.获取到互斥锁则执行取数
                doExecute(param);
            } else {
                // 3.未获取到互斥：获取不到互斥，记录界面失败日志
                Long draftId = param.getDraftId();
                DynamicObject draft = null;
                // A failure log is still written when no positive draft id is given; the draft
                // reference is then left null.
                if (draftId != null && draftId > 0) {
                    draft = TmcDataServiceHelper.loadSingle(draftId, "mrm_rate_draft");
                }
                DataGetTaskLog.createFailLog(draft, param.getTaskId(), DraftLogTypeEnum.INRATE.getValue(),
                        ExecObjEnum.INRATE_DRAFT.getValue(), param.getExecTypeEnum().getValue(),
                        DateUtils.getCurrentDate(), param.getExecOpEnum().getValue(),
                        ResManager.loadKDString("获取不到网络互斥，可能存在正在执行的任务，请检查。",
                                "ExRateDataGetService_7", "tmc-mrm-business", new Object[0]));
            }
        } finally {
            if (isLock) {
                // 释放互斥锁
                MutexServiceHelper.release(LOCKID, "mrm_rate_draft", LOCKKEY);
            }
        }
    }

    /**
     * 执行任务
     */
    public void doExecute(DataGetParam param) throws KDException {
        // The main task log is started next, before any step that can fail, so every exit path
        // below can end and persist it.
        String execType = param.getExecTypeEnum().getValue();
        // 1.初始化底稿任务
        taskLog.initMainTask(param.getTaskId(),
                DraftLogTypeEnum.INRATE.getValue(), ExecObjEnum.INRATE_DRAFT.getValue(),
                param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());
        List<DraftCfgEntry> ruleCfgEntryList;
        try {
            // 2.读取底稿配置单：没有启用的底稿配置
            DynamicObject draftCfg = this.readDraftCfg();
            ruleCfgEntryList = DraftCfgParser.parseInrateRuleCfg(draftCfg, getTargetEntity(), param);
            if (EmptyUtil.isEmpty(ruleCfgEntryList)) {
                logger.info("没有配置数据源。");
                // 2.1没有配置数据源
                taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), ResManager.loadKDString("没有配置数据源。",
                        "ExRateDataGetService_2", "tmc-mrm-business", new Object[0]));
                taskLog.persist(true);
                return;
            }
        } catch (Exception e) {
            taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), e.getMessage());
            taskLog.persist(true);
            return;
        }

        // 3.检查是否已经有了今日底稿
        String errmsg = checkIfTaskRunning(param);
        if (EmptyUtil.isNoEmpty(errmsg)) {
            // 检查是否存在其他互斥事务
            taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), errmsg);
            taskLog.persist(true);
            return;
        }
        boolean hasError = false;
        int totalCount = 0;

        // 4.执行循环，需要新开事务。创建底稿事务主单
        intRateDraftDO = buildRateDraft(param);
        // Sub-tasks for every configured source are registered, and the draft is attached to the
        // log before the loop, so handlers can report through the taskLog passed in their context.
        taskLog.initSubTask(ruleCfgEntryList);
        taskLog.initDraft(intRateDraftDO);

        // All data sources share this new transaction. A failure in any handler rolls back the
        // data and entry counts of every source, while the RUNNING draft saved earlier stays
        // committed until it is set to FINISH below.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (DraftCfgEntry cfg : ruleCfgEntryList) {
                    // 5.创建数据源处理类
                    IntRateDataGetHandler handler = IntRateDataGetHandlerFactory.createDraftDataGetHandler(cfg);
                    // A fresh context per source carries the shared draft, the parameters, this
                    // source's rule and the task log into the handler before doDataGet runs.
                    DataGetContext cxt = new DataGetContext();
                    cxt.setDraftDO(intRateDraftDO);
                    cxt.setParam(param);
                    cxt.setCurrentRuleCfg(cfg);
                    cxt.setExecType(execType);
                    cxt.setTaskLog(taskLog);
                    handler.initContext(cxt);
                    int count = handler.doDataGet(true);
                    // The returned count is stored on this source's draft entry and added to the
                    // total shown in the success message; for example, sources returning 120 and
                    // 35 give entries of 120 and 35 and a total of 155.
                    this.insertDraftEntry(intRateDraftDO, cfg.getSourceId(), count);
                    totalCount += count;
                }
            } catch (Exception e) {
                // The loop stops at the first exception, so later sources are not run at all, and
                // the failure reason carries the full stack trace through failedMsg.
                tx.markRollback();
                hasError = true;
                // 结束主任务日志
                taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), this.failedMsg(e));
                taskLog.persist(true);
                logger.error(e);
            } finally {
                if (!hasError) {
                    // Update runs and new-draft runs differ only in the wording of the success
                    // message; both report totalCount.
                    if (ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
                        taskLog.endTaskLog(null, ResManager.loadKDString("本次成功更新底稿共【%s】条存续利率业务明细。",
                                "IntRateDataGetService_9", "tmc-mrm-business", new Object[]{totalCount}));
                    } else {
                        taskLog.endTaskLog(null, ResManager.loadKDString("本次成功取数共【%s】条存续利率业务明细。",
                                "IntRateDataGetService_4", "tmc-mrm-business", new Object[]{totalCount}));
                    }
                    taskLog.persist(true);
                }

                // Runs on both the success and the failure path, in its own transaction, so a
                // rollback of the data does not leave the draft RUNNING. After a failure the entry
                // counts are rolled back with the data, so the saved draft is reloaded first.
                if (hasError) {
                    intRateDraftDO = TmcDataServiceHelper.loadSingle(intRateDraftDO.getLong("id"), "mrm_rate_draft");
                }
                intRateDraftDO.set("draftstatus", DraftStatusEnum.FINISH.getValue());
                intRateDraftDO.set("modifytime", new Date());
                this.save(intRateDraftDO, true);
            }
        }

        // 6.新建/更新底稿后，更新分析对象设置的底稿
        if (!hasError) {
            // Skipped after a failure, so analysis objects keep their current settings.
            updateAnalysisObj(param);
        }
    }

    /**
     * Wraps the full stack trace text, not only the message, into the localized failure reason
     * used by both task logs.
     */
    private String failedMsg(Exception e) {
        return ResManager.loadKDString("失败原因：%s",
                "IntRateDataGetService_2", "tmc-mrm-business", new Object[]{ExceptionUtils.getExceptionStackTraceMessage(e)});
    }

    /**
     * Returns an empty string when the run may proceed, otherwise the localized reason. An update
     * is refused only while the target draft is RUNNING, and a draft id that matches nothing
     * passes. Any other operation is refused as soon as a draft exists whose creation date equals
     * today, whatever its status.
     */
    protected String checkIfTaskRunning(DataGetParam param) {
        String msg = "";
        if (ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
            // 底稿正在取数时不能更新
            Long draftId = param.getDraftId();
            QFilter filter = new QFilter("id", "=", draftId);
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_rate_draft", "billno,draftstatus", filter.toArray());
            if (draft != null) {
                String draftStatus = draft.getString("draftstatus");
                if (DraftStatusEnum.RUNNING.getValue().equals(draftStatus)) {
                    msg = ResManager.loadKDString("取数失败，存在正在执行的底稿取数任务，请结束后再试。",
                            "ExRateDataGetService_3", "tmc-mrm-business", new Object[0]);
                }
            }
        } else {
            QFilter filter = new QFilter("draftcreatetime", "=", DateUtils.getCurrentDate());
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_rate_draft", "billno,draftstatus", filter.toArray());
            if (draft != null) {
                msg = ResManager.loadKDString("当前系统日期已存在利率底稿，不允许重复执行。",
                        "IntRateDataGetService_7", "tmc-mrm-business", new Object[0]);
            }
        }
        return msg;
    }

    /**
     * Sets the count on the entry whose data source matches sourceId, or appends an entry when
     * none matches. The datasource value may be a raw Long id or a loaded object, so both forms
     * are compared by id, and every matching entry is updated. Example: with entries for sources
     * 10 and 20, sourceId 20 updates the second entry and sourceId 30 adds a third.
     */
    private void insertDraftEntry(DynamicObject draft, Long sourceId, int count) {
        if (draft == null) {
            return;
        }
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
        // The new entry stores only the id; changes stay in memory until the draft is saved with
        // FINISH status in doExecute.
        if (insert) {
            DynamicObject dynamicObject = entries.addNew();
            dynamicObject.set("datasource", sourceId);
            dynamicObject.set("count", count);
        }
    }

    /**
     * 更新分析对象
     */
    private void updateAnalysisObj(DataGetParam param) {
        // 1.初始化更新分析对象的子任务
        QFilter filter = null;
        // The enable flag is checked only when a new draft was built; an update run also loads
        // disabled objects that auto-update.
        if (!ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
            // 1.1.查询启用且自动更新的全部分析对象
            filter = new QFilter("enable", "=", "1").and("isautoupdate", "=", "1");
        } else {
            // 1.2.查询自动更新或本次使用的底稿
            filter = new QFilter("isautoupdate", "=", "1").or("draft", "=", intRateDraftDO.getLong("id"));
        }
        DataGetTaskLog anlTaskLog = DataGetTaskLog.createTaskLog();
        anlTaskLog.initMainTask("", DraftLogTypeEnum.INRATE.getValue(), ExecObjEnum.INRATE_ANALYSISOBJ.getValue(),
                param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());
        anlTaskLog.initDraft(intRateDraftDO);
        // The analysis task log has an empty task id and is persisted before the transaction
        // opens, so its record exists even if the update is rolled back; the finally block
        // persists it again with the end status.
        anlTaskLog.persist(true);

        // 2.新开事务，更新分析对象
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject[] anlyObjs = TmcDataServiceHelper.load("mrm_analysisobj",
                        "draft,isautoupdate,modifytime", filter == null ? new QFilter[]{} : filter.toArray());
                if (EmptyUtil.isEmpty(anlyObjs) || anlyObjs.length == 0) {
                    // 2.1.没有查询到需要更新的分析对象
                    anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(), ResManager.loadKDString("没有查询到需要更新的分析对象。",
                            "IntRateDataGetService_3", "tmc-mrm-business", new Object[0]));
                } else {
                    int count = 0;
                    // 2.2.更新所有分析对象使用的底稿
                    long currDraftId = intRateDraftDO.getLong("id");
                    for (DynamicObject analysisObj : anlyObjs) {
                        long draftId = 0;
                        if (!ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
                            // 新建底稿：分析对象改用本次底稿
                            draftId = intRateDraftDO.getLong("id");
                            analysisObj.set("draft", draftId);
                        } else {
                            // 更新底稿：保留分析对象已设置的底稿
                            DynamicObject draft = analysisObj.getDynamicObject("draft");
                            if (draft != null) {
                                draftId = draft.getLong("id");
                            }
                        }
                        boolean isautoupdate = analysisObj.getBoolean("isautoupdate");
                        // In a new-draft run every loaded object was just set to currDraftId, so
                        // all are counted, and three loaded objects give 3. In an update run, the
                        // filter selects only objects that meet one of these two tests.
                        if (isautoupdate || draftId == currDraftId) {
                            count++;
                        }
                        // modifytime is refreshed on every loaded object, and the whole array is
                        // saved in one call.
                        analysisObj.set("modifytime", new Date());
                    }
                    SaveServiceHelper.save(anlyObjs);
                    anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(),
                            ResManager.loadKDString("底稿版本数据更新，系统自动更新【%s】条利率业务分析对象。",
                                    "IntRateDataGetService_8", "tmc-mrm-business", new Object[]{count}));
                }
            } catch (Exception e) {
                // A failure rolls back all analysis object changes together, while the FAILED
                // status is still persisted by the finally block.
                tx.markRollback();
                anlTaskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), failedMsg(e));
                logger.error(e);
            } finally {
                anlTaskLog.persist(true);
            }
        }
    }

    /**
     * Either reuses the draft named by the parameters or creates a new one. In both cases the
     * draft is committed as RUNNING in a separate transaction, independently of the data
     * transaction that follows.
     */
    private DynamicObject buildRateDraft(DataGetParam param) {
        Long draftid = param.getDraftId();
        if (draftid != null && draftid > 0) {
            // 更新已有底稿
            DynamicObject intRateDraft = TmcDataServiceHelper.loadSingle(draftid, "mrm_rate_draft");
            intRateDraft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
            // 新开事务保存数据
            this.save(intRateDraft, true);
            return intRateDraft;
        } else {
            // A new draft gets a global id, a code-rule number, audited bill status, the current
            // user and today's date; checkIfTaskRunning later matches that date to refuse a second
            // new draft on the same day.
            DynamicObject intRateDraft = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft");
            long id = DBServiceHelper.genGlobalLongId();
            intRateDraft.set("id", id);
            // 按编码规则生成底稿编号
            String billNo = CodeRuleServiceHelper.getNumber("mrm_rate_draft", intRateDraft, null);
            intRateDraft.set("billno", billNo);
            intRateDraft.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
            intRateDraft.set("creator", RequestContext.get().getCurrUserId());
            intRateDraft.set("draftcreatetime", DateUtils.getCurrentDate());
            intRateDraft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
            // 新开事务保存数据
            this.save(intRateDraft, true);
            return intRateDraft;
        }
    }

    /**
     * With newTrans set, the save runs in its own requiresNew transaction, which is rolled back on
     * failure and closed in finally, and the exception is rethrown; every caller in this class
     * passes true.
     */
    private void save(DynamicObject dyObj, boolean newTrans) {
        if (newTrans) {
            TXHandle tx = TX.requiresNew();
            try {
                SaveServiceHelper.save(new DynamicObject[]{dyObj});
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                throw e;
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        } else {
            SaveServiceHelper.save(new DynamicObject[]{dyObj});
        }
    }

    /**
     * 查询启用的配置单，且仅能有一个
     */
    private DynamicObject readDraftCfg() {
        // 查询是否有启用的底稿配置单
        QFilter filter = new QFilter("enable", "=", true);
        // Only the id is queried to count enabled configurations, and the single match is then
        // loaded in full; zero or more than one match throws, which doExecute records as a FAILED
        // task.
        DynamicObjectCollection configs = QueryServiceHelper.query("mrm_rate_draft_cfg", "id", filter.toArray());

        if (EmptyUtil.isEmpty(configs)) {
            throw new KDBizException(ResManager.loadKDString("未查询到启用的“利率底稿配置”，请检查。",
                    "IntRateDataGetService_5", "tmc-mrm-business", new Object[0]));
        }
        if (configs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("存在多条启用的“利率底稿配置”，请检查。",
                    "IntRateDataGetService_6", "tmc-mrm-business", new Object[0]));
        }
        return BusinessDataServiceHelper.loadSingle(configs.get(0).get("id"), "mrm_rate_draft_cfg");
    }

    /**
     * Entity name handed to DraftCfgParser as the target entity for the fetched draft data.
     */
    protected static String getTargetEntity() {
        return "mrm_rate_draft_data";
    }
}
