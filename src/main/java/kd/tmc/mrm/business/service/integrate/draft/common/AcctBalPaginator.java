/*
 * Hands out bank balance ids a page at a time. The first nextPageIds call queries the source
 * entity once. It keeps, for each account and currency, the row with the latest business date,
 * drops zero amounts, and caches the ids. Later calls return consecutive slices of that cache
 * while lastIdx moves forward, and hasNext compares lastIdx with the cache size. The list is built
 * inside nextPageIds, so that call must come before hasNext.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
  * <p>类名称：银行账户余额获取</p>
  */

public class AcctBalPaginator extends IdPaginator {
	/**
	 * All ids are loaded on the first call and then handed out in slices.
	 */
	private List<Object> listIds;
	/**
	 * Start of the next slice; it only grows, and after the last slice it equals listIds.size().
	 */
	private int lastIdx = 0;

	public AcctBalPaginator(String entity, QFilter qFilter) {
		super(entity, qFilter);
	}

	@Override
	public List<Object> nextPageIds() {
		if (listIds == null) {
			listIds = new ArrayList<>();
			// 未销户银行账户近一个月内的余额数据，两端均不含
			QFilter balQ = new QFilter("accountbank.acctstatus", "!=", "closed");
			Date currentDate = DateUtils.getCurrentDate();
			balQ.and("bizdate", ">", DateUtils.getLastMonth(currentDate, 1));
			balQ.and("bizdate", "<", DateUtils.getNextDay(currentDate, 1));
			// The conditions returned by getQFilter() are added with AND on top of the status and
			// date window.
			balQ.and(getQFilter());
			DataSet balDS = QueryServiceHelper.queryDataSet("query-bankbalance", getSourceEntity(),
					"id, accountbank, currency, bizdate, amount", balQ.toArray(), null);
			// 每个账户、币种最大日期的余额，过滤余额为0的
			DataSet maxBalDS = balDS.copy().groupBy(new String[] { "accountbank", "currency" })
					.max("bizdate").finish();
			// Joining the per-group maxima back on account, currency and date recovers the id and
			// amount of the latest rows; two rows sharing the latest date for one account and
			// currency are both kept.
			DataSet finalBalDS = maxBalDS.join(balDS)
					.on("accountbank", "accountbank")
					.on("currency", "currency")
					.on("bizdate", "bizdate")
					.select(new String[] { "id", "amount" })
					.finish()
					.filter("amount!=0");
			finalBalDS.forEach(row -> listIds.add(row.get("id")));
			// Runs after the ids have been copied out, closing the derived data sets before the
			// base one.
			finalBalDS.close();
			maxBalDS.close();
			balDS.close();
		}
		// Slices are views of listIds; a call after the last slice returns an empty list.
		int toIndex = Math.min(lastIdx + getPageSize(), listIds.size());
		// Example: with page size 100 and 250 ids the slices are 0–100, 100–200 and 200–250, after
		// which hasNext is false.
		List<Object> pageIds = listIds.subList(lastIdx, toIndex);
		lastIdx = toIndex;
		return pageIds;
	}

	@Override
	public boolean hasNext() {
		return lastIdx < listIds.size();
	}
}
