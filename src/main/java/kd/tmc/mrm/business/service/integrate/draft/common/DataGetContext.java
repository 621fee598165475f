/*
 * Mutable state for one data fetch, handed to a handler through initContext. dataGet reads the
 * draft, the param's op, the current source config and the task log from it, so all four must be
 * set before it runs. The current config decides which source is being converted.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.mrm.common.entry.DraftCfgEntry;

/**
  * <p>类名称：数据源处理类的取数上下文</p>
  */

public class DataGetContext {

	// 本次取数的底稿，各数据源共用
	private DynamicObject draftDO;

	private DataGetParam param;

	// 当前处理的数据源配置
	private DraftCfgEntry currentRuleCfg;

	private String execType;

	private DataGetTaskLog taskLog;

	public DynamicObject getDraftDO() {
		return draftDO;
	}

	public void setDraftDO(DynamicObject draftDO) {
		this.draftDO = draftDO;
	}

	public DataGetParam getParam() {
		return param;
	}

	public void setParam(DataGetParam param) {
		this.param = param;
	}

	public DraftCfgEntry getCurrentRuleCfg() {
		return currentRuleCfg;
	}

	public void setCurrentRuleCfg(DraftCfgEntry currentRuleCfg) {
		this.currentRuleCfg = currentRuleCfg;
	}

	public void setExecType(String execType) {
		this.execType = execType;
	}

	public DataGetTaskLog getTaskLog() {
		return taskLog;
	}

	public void setTaskLog(DataGetTaskLog taskLog) {
		this.taskLog = taskLog;
	}
}
