/*
 * Builds and saves one run log of a data-fetch task as a "mrm_rate_draft_log" object, with one
 * entry row per data source. A caller creates it and fills the header with initMainTask, or with
 * deleteTask for a one-shot finished record. It can tie the log to a draft with initDraft, add
 * source rows with initSubTask, bracket each source with beginSubTaskLog and endSubTaskLog, close
 * the header with endTaskLog and store it with persist. The header object and the source-id map
 * are shared state that every later call reads, so initMainTask or deleteTask must run first.
 * createFailLog runs that sequence in one step for a failure that has no sources.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecStatusEnum;

/**
  * <p>类名称：取数服务的日志对象</p>
  */

public class DataGetTaskLog {

	private static Log logger = LogFactory.getLog(DataGetTaskLog.class);

	/**
	 * Header log object; it is null until initMainTask or deleteTask runs, and every other
	 * instance method writes into it.
	 */
	private DynamicObject taskLogDO;

	/**
	 * Entry rows keyed by data source id, so later calls find a row by the source they ran; a
	 * repeated source id adds a second row, but the map keeps only the later one.
	 */
	private Map<Long, DynamicObject> subTaskMap = new HashMap<>(15);

	public static DataGetTaskLog createTaskLog() {
		return new DataGetTaskLog();
	}

	/**
	 * The header status is given as FAILED, so setStatus is never reached, and the save runs in a
	 * new transaction of its own.
	 */
	public static DataGetTaskLog createFailLog(DynamicObject draft, String taskid, String riskType, String execobjtype,
			String execType, Date execdate, String op, String message) {
		DataGetTaskLog log = new DataGetTaskLog();
		log.initMainTask(taskid, riskType, execobjtype, execType, execdate, op);
		log.initDraft(draft);
		log.endTaskLog(ExecStatusEnum.FAILED.getValue(), message);
		log.persist(true);
		return log;
	}

	public void initMainTask(String taskid, String riskType, String execobjtype, String execType, Date execdate,
			String op) {
		taskLogDO = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft_log");
		// The same generated id serves as both primary key and bill number.
		long id = DBServiceHelper.genGlobalLongId();
		taskLogDO.set("id", id);
		taskLogDO.set("billno", String.valueOf(id));
		taskLogDO.set("risktype", riskType);
		// 执行类型
		taskLogDO.set("exectype", execType);
		// 执行对象类型
		taskLogDO.set("execobjtype", execobjtype);
		// 执行操作
		taskLogDO.set("execop", op);
		// 计算时点
		taskLogDO.set("execdate", execdate);
		// 执行状态
		taskLogDO.set("execstatus", ExecStatusEnum.EXECUTING.getValue());
		// 开始时间
		taskLogDO.set("starttime", new Date());
		// 创建人
		taskLogDO.set("creator", RequestContext.get().getCurrUserId());
		// 单据状态
		taskLogDO.set("billstatus", TcBillStatusEnum.AUDIT.getValue());

		taskLogDO.set("taskid", taskid);
	}

	/**
	 * Unlike initMainTask, this produces an already finished SUCCESSFUL record with end time and
	 * message set, so no endTaskLog call is needed; it is not saved until persist is called.
	 */
	public void deleteTask(String riskType, String execobjtype, String execType, String op, String billNo, String msg) {
		taskLogDO = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft_log");
		long id = DBServiceHelper.genGlobalLongId();
		taskLogDO.set("id", id);
		taskLogDO.set("billno", String.valueOf(id));
		taskLogDO.set("risktype", riskType);
		// 执行类型
		taskLogDO.set("exectype", execType);
		// 执行对象类型
		taskLogDO.set("execobjtype", execobjtype);
		// 执行操作
		taskLogDO.set("execop", op);
		// 计算时点
		taskLogDO.set("execdate", new Date());
		// 执行状态
		taskLogDO.set("execstatus", ExecStatusEnum.SUCCESSFUL.getValue());
		// 开始时间
		taskLogDO.set("starttime", new Date());
		// 创建人
		taskLogDO.set("creator", RequestContext.get().getCurrUserId());
		// 单据状态
		taskLogDO.set("billstatus", TcBillStatusEnum.AUDIT.getValue());

		taskLogDO.set("draftno", billNo);

		taskLogDO.set("endtime", new Date());
		taskLogDO.set("loginfo_tag", msg);
	}

	public void initDraft(DynamicObject draftDO) {
		// A null draft leaves draftid and draftno unset.
		if (draftDO != null) {
			taskLogDO.set("draftid", draftDO.getLong("id"));
			taskLogDO.set("draftno", draftDO.getString("billno"));
		}
	}

	public void initSubTask(List<DraftCfgEntry> subTasks) {
		for (DraftCfgEntry sub : subTasks) {
			DynamicObjectCollection dc = taskLogDO.getDynamicObjectCollection("entryentity");
			DynamicObject entry = dc.addNew();
			entry.set("e_datasource", sub.getSourceId());
			entry.set("e_execstatus", ExecStatusEnum.INIT.getValue());
			subTaskMap.put(sub.getSourceId(), entry);
		}
	}

	/**
	 * Unknown keys are ignored here, but endSubTaskLog for the same key reads the start time
	 * written here, so this call must come first.
	 */
	public void beginSubTaskLog(Long subtaskKey) {
		DynamicObject subTaskLogDO = subTaskMap.get(subtaskKey);
		if (subTaskLogDO != null) {
			subTaskLogDO.set("e_starttime", new Date());
			subTaskLogDO.set("e_execstatus", ExecStatusEnum.EXECUTING.getValue());
		}
	}

	public void endSubTaskLog(Long subtaskKey, String status, String message, int count, int failedCount) {
		DynamicObject subTaskLogDO = subTaskMap.get(subtaskKey);
		Date endtime = new Date();
		subTaskLogDO.set("e_endtime", endtime);
		subTaskLogDO.set("e_execstatus", status);
		subTaskLogDO.set("e_detail_tag", message);
		subTaskLogDO.set("e_count", count);
		subTaskLogDO.set("e_failcount", failedCount);
		// The cost is stored in whole seconds by integer division, e.g. 2700 ms between start and
		// end stores 2.
		long costtime = endtime.getTime() - subTaskLogDO.getDate("e_starttime").getTime();
		// 单位秒
		subTaskLogDO.set("e_costtime", costtime / 1000);
	}

	/**
	 * The status follows the counts: total 10 with 3 failed gives PARTIALSUCCESS, total 0 with 3
	 * failed gives FAILED, and 0 failed gives DONE whatever the total. The three tests never
	 * overlap, so exactly one of them runs, and the error messages are joined with no separator.
	 */
	public void endSubTaskLog(Long logEntrykey, int totalCount, int failedTotalCount, List<String> errorMsgs) {
		if (totalCount > 0 && failedTotalCount > 0) {
			endSubTaskLog(logEntrykey, ExecStatusEnum.PARTIALSUCCESS.getValue(),
					errorMsgs.stream().collect(Collectors.joining()), totalCount, failedTotalCount);
		}
		if (totalCount <= 0 && failedTotalCount > 0) {
			endSubTaskLog(logEntrykey, ExecStatusEnum.FAILED.getValue(),
					errorMsgs.stream().collect(Collectors.joining()), totalCount, failedTotalCount);
		}
		if (failedTotalCount <= 0) {
			endSubTaskLog(logEntrykey, ExecStatusEnum.DONE.getValue(), errorMsgs.stream().collect(Collectors.joining()),
					totalCount, failedTotalCount);
		}
	}

	public void setStatus() {
		Collection<DynamicObject> values = subTaskMap.values();
		// With no source rows both checks match vacuously, so an empty task ends as SUCCESSFUL;
		// any mix that is neither all done nor all failed gives PARTIALSUCCESS.
		boolean done = values.stream()
				.allMatch(e -> ExecStatusEnum.isDone(e.getString("e_execstatus")));
		boolean fail = values.stream()
				.allMatch(e -> ExecStatusEnum.isFailed(e.getString("e_execstatus")));
		if (done) {
			taskLogDO.set("execstatus", ExecStatusEnum.SUCCESSFUL.getValue());
		} else if (fail) {
			taskLogDO.set("execstatus", ExecStatusEnum.FAILED.getValue());
		} else {
			taskLogDO.set("execstatus", ExecStatusEnum.PARTIALSUCCESS.getValue());
		}
	}

	public void endTaskLog(String status, String message) {
		// An empty status lets the header status be derived from the source rows; any other value
		// is stored as given.
		if (EmptyUtil.isEmpty(status)) {
			setStatus();
		} else {
			taskLogDO.set("execstatus", status);
		}
		taskLogDO.set("endtime", new Date());
		taskLogDO.set("loginfo_tag", message);
		// Relies on the starttime set by initMainTask or deleteTask; the result is in whole
		// seconds.
		long costtime = taskLogDO.getDate("endtime").getTime() - taskLogDO.getDate("starttime").getTime();
		// 单位秒
		taskLogDO.set("costtime", costtime / 1000);
	}

	public void persist(boolean newTrans) {
		if (newTrans) {
			// The save runs in its own transaction: a failure is rolled back and logged, not
			// thrown, so the caller goes on and the log is not stored.
			try (TXHandle tx = TX.requiresNew("mrm.dataget.log")) {
				try {
					SaveServiceHelper.save(new DynamicObject[] { taskLogDO });
				} catch (Exception e) {
					tx.markRollback();
					logger.error(e);
				}
			}
		} else {
			// Without a new transaction the save joins the caller's current transaction, and any
			// exception reaches the caller.
			SaveServiceHelper.save(new DynamicObject[] { taskLogDO });
		}
	}
}
