/*
 * Turns the entry rows of an interest-rate draft configuration into one DraftCfgEntry for each row
 * that has a source bill. Each entry carries the record id, the bill and entity numbers, the given
 * target entity and the row's conversion rule.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecOpEnum;

/**
  * <p>类名称：底稿配置解析</p>
  */

public class DraftCfgParser {

	/**
	 * 解析利率底稿配置，得到取数配置列表. An update with a non-empty sourceIds list keeps only
	 * those sources; rows without a source bill are skipped.
	 */
	public static List<DraftCfgEntry> parseInrateRuleCfg(DynamicObject cfg, String targetEntity, DataGetParam param) {
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
		List<DraftCfgEntry> entryList = new ArrayList<>(entries.size());
		// 如果执行操作是底稿更新，则只取指定数据源
		if (ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
			List<Long> sourceIds = param.getSourceIds();
			if (sourceIds != null && sourceIds.size() > 0) {
				// removeIf edits cfg's own entry collection, so the caller's object loses those
				// rows too; e.g. sourceIds [5002] keeps only the row whose source bill id is 5002.
				entries.removeIf(e -> e.getDynamicObject("sourcebill") == null
						|| !sourceIds.contains(e.getDynamicObject("sourcebill").getLong("id")));
			}
		}
		for (DynamicObject row : entries) {
			// 数据源记录下挂源单与源实体，其ID即子任务的数据源ID
			DynamicObject sourceBill = row.getDynamicObject("sourcebill");
			if (sourceBill != null) {
				// The bill number and name come from the record's nested sourcebill object, and
				// the entity number from its sourceentity.
				DynamicObject billEntity = sourceBill.getDynamicObject("sourcebill");
				entryList.add(new DraftCfgEntry(sourceBill.getLong("id"),
						billEntity.getString("number"),
						billEntity.getString("name"),
						sourceBill.getDynamicObject("sourceentity").getString("number"),
						targetEntity,
						row.getString("ruleid")));
			}
		}
		return entryList;
	}
}
