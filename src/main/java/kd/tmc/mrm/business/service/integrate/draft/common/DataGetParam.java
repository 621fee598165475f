/*
 * Immutable arguments of one fetch run, fixed in the constructor; draftId and sourceIds matter
 * only when the op is an update.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.List;

import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

/**
  * <p>类名称：取数参数</p>
  */

public class DataGetParam {

	private String taskId;

	// 更新底稿时的底稿ID，新建底稿时为空
	private Long draftId;

	// 更新底稿时指定的数据源，为空则取全部数据源
	private List<Long> sourceIds;

	private ExecTypeEnum execType;

	/**
	 * Read by DraftCfgParser and dataGet to tell an update, which narrows the sources and deletes
	 * old rows, from a fetch.
	 */
	private ExecOpEnum execOp;

	public DataGetParam(String taskId, Long draftId, List<Long> sourceIds, ExecTypeEnum execType, ExecOpEnum execOp) {
		this.taskId = taskId;
		this.draftId = draftId;
		this.sourceIds = sourceIds;
		this.execType = execType;
		this.execOp = execOp;
	}

	public String getTaskId() {
		return taskId;
	}

	public Long getDraftId() {
		return draftId;
	}

	public List<Long> getSourceIds() {
		return sourceIds;
	}

	public ExecTypeEnum getExecTypeEnum() {
		return execType;
	}

	public ExecOpEnum getExecOpEnum() {
		return execOp;
	}
}
