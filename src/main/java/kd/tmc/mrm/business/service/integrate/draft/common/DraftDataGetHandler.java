/*
 * Fills a draft with rows converted from one configured source. dataGet takes the draft, current
 * source config, param and task log from the context set by initContext. On an update it clears
 * the source's earlier rows, then pulls pages of source ids from an IdPaginator and converts each
 * page by the source's rule. Every row is tagged with the draft and source bill, and balance and
 * letter-of-credit rows get a capital cash-flow row. Subclasses fix the draft link field and the
 * draft date field and expose dataGet.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecOpEnum;

/**
  * <p>类名称：底稿数据源处理类，按页转换源单写入底稿数据</p>
  */

public abstract class DraftDataGetHandler {

	private static Log logger = LogFactory.getLog(DraftDataGetHandler.class);

	// 底稿数据上关联底稿的字段
	private String draftField;

	// 底稿的日期字段，余额的资金计划日期
	private String draftDateField;

	/**
	 * Set by initContext; every value dataGet reads comes through it, so it must be set first.
	 */
	protected DataGetContext context;

	protected DraftDataGetHandler(String draftField, String draftDateField) {
		this.draftField = draftField;
		this.draftDateField = draftDateField;
	}

	public void initContext(DataGetContext context) {
		this.context = context;
	}

	/**
	 * Converts the source's ids page by page. A page that fails counts all its ids as failed and
	 * paging goes on. Returns the number of rows converted (and saved, when save is true).
	 */
	protected int dataGet(boolean save) {
		DraftCfgEntry cfg = context.getCurrentRuleCfg();
		DataGetTaskLog taskLog = context.getTaskLog();
		long draftId = context.getDraftDO().getLong("id");
		// Opens the source's sub-task log; endSubTaskLog closes it with the totals after paging,
		// even when some pages failed.
		taskLog.beginSubTaskLog(cfg.getSourceId());
		String op = context.getParam().getExecOpEnum().getValue();
		// Old rows are matched by this draft's id and by the source bill number that convert
		// writes to billtype, so other sources' rows stay; without this an update would leave a
		// second copy.
		if (ExecOpEnum.isInratedraft_update(op) || ExecOpEnum.isExratedraft_update(op)) {
			// 更新底稿：先删除该数据源之前取到本底稿的数据
			DeleteServiceHelper.delete(cfg.getTargetEntity(), new QFilter[] {
					new QFilter(draftField, "=", draftId), new QFilter("billtype", "=", cfg.getSourceBillNumber()) });
		}
		int count = 0;
		int failed = 0;
		List<String> messages = new ArrayList<>();
		// No extra filter is passed; createPaginatorBy decides which paginator serves the entity.
		IdPaginator paginator = IdPaginator.createPaginatorBy(cfg.getSourceEntity(), null);
		// The do-while converts the first page before hasNext is asked, so a source with no ids
		// still makes one convert call with an empty list.
		do {
			List<Object> ids = paginator.nextPageIds();
			try {
				DynamicObject[] rows = convert(cfg, ids, paginator, draftId);
				if (save) {
					SaveServiceHelper.save(rows);
				}
				count += rows.length;
			} catch (Exception e) {
				logger.error(e);
				// A failed page counts all its ids, whether convert or save threw. E.g. with pages
				// of 100, 100 and 37 ids where the second fails and each id gives one row, the
				// totals are count 137 and failed 100.
				failed += ids.size();
				messages.add(e.getMessage());
			}
		} while (paginator.hasNext());
		taskLog.endSubTaskLog(cfg.getSourceId(), count, failed, messages);
		return count;
	}

	private DynamicObject[] convert(DraftCfgEntry cfg, List<Object> ids, IdPaginator paginator, long draftId) {
		String source = cfg.getSourceEntity();
		DynamicObject[] rows = ConvertServiceHelper.convert(cfg.getRuleId(), source, cfg.getTargetEntity(), ids);
		Map<Long, Long> acctBankIds = null;
		// Only internal balances need each balance's account id, used below to look up that
		// account's org; for other sources the map stays null and the case that reads it does not
		// run.
		if ("ifm_accountbalance".equals(source)) {
			acctBankIds = QueryServiceHelper.query(source, "id,accountbank", new QFilter("id", "in", ids).toArray())
					.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getLong("accountbank")));
		}
		// One draft date serves every balance row of the page.
		Date draftDate = context.getDraftDO().getDate(draftDateField);
		for (int i = 0; i < rows.length; i++) {
			DynamicObject row = rows[i];
			// 转换结果与本页ID顺序一一对应
			Long sourceId = (Long) ids.get(i);
			// Tagging each row with the draft and bill number is what lets the update delete in
			// dataGet find these rows later.
			row.set(draftField, draftId);
			row.set("billtype", cfg.getSourceBillNumber());
			switch (source) {
				case "ifm_accountbalance":
					// 内部账户余额取内部账户的组织，再按余额处理
					row.set("org", paginator.getByIdAndProp(acctBankIds.get(sourceId), "inneracctorg"));
				case "bei_bankbalance":
					// 余额：底稿日期的一条资金计划
					addCashFlow(row, draftDate, row.getBigDecimal("amount"));
					break;
				case "lc_lettercredit":
					// 信用证：到期日的一条未承兑金额资金计划
					addCashFlow(row, (Date) paginator.getByIdAndProp(sourceId, "validdate"),
							(BigDecimal) paginator.getByIdAndProp(sourceId, "nonpayamount"));
					break;
			}
		}
		return rows;
	}

	/**
	 * Appends one new row to capcashflowentry on each call.
	 */
	private void addCashFlow(DynamicObject row, Date date, BigDecimal amount) {
		DynamicObject cashFlow = row.getDynamicObjectCollection("capcashflowentry").addNew();
		cashFlow.set("capdate", date);
		cashFlow.set("capamount", amount);
	}
}
