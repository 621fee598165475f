/*
 * On the first call, collects in one pass the ids of inner account balance rows for bank accounts
 * that are linked to an inner account. It keeps, for each account and currency, the rows at the
 * latest business date in the window from one month back to the next day, and drops zero amounts.
 * The full id list is then handed out in slices of the page size. For each bank account whose
 * inner account is not closed, idPropDataMap holds that inner account's org under "inneracctorg".
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
  * <p>类名称：内部账户余额获取</p>
  */

public class InnerAcctBalPaginator extends IdPaginator {
	/**
	 * The full result is kept for the life of the object; lastIdx marks where the next slice
	 * starts.
	 */
	private List<Object> listIds = new ArrayList<>();
	private int lastIdx = 0;

	public InnerAcctBalPaginator(String entity, QFilter qFilter) {
		super(entity, qFilter);
	}

	@Override
	public List<Object> nextPageIds() {
		// The query runs only while the list is empty, so a run that finds nothing repeats on
		// every call.
		if (listIds.size() == 0) {
			idPropDataMap.clear();
			// 查找银行账户
			QFilter acctStatusQ = new QFilter("acctstatus", "!=", "closed");
			acctStatusQ = acctStatusQ.and("inneracct", "!=", 0);
			DataSet accDS = QueryServiceHelper.queryDataSet(
					"query-accountbank-id", "bd_accountbanks",
					"id,bankaccountnumber,inneracct", acctStatusQ.toArray(), null);
			List<Object> acctIds = new ArrayList<>();
			Map<Long, Long> bankInnerAccountMap = new HashMap<>();
			accDS.forEach(row -> {
				acctIds.add(row.get("id"));
				// When several bank accounts point at the same inner account, only the first one
				// read gets the org entry.
				bankInnerAccountMap.putIfAbsent(row.getLong("inneracct"), row.getLong("id"));
			});
			accDS.close();
			// 查找内部账户
			acctStatusQ = new QFilter("acctstatus", "!=", "closed");
			acctStatusQ = acctStatusQ.and("id", "in", bankInnerAccountMap.keySet());
			DynamicObject[] innerAcctDO = BusinessDataServiceHelper.load("ifm_inneracct",
					"id,org", acctStatusQ.toArray());
			for (DynamicObject innerAcct : innerAcctDO) {
				Map<String, Object> accountIdScOrgMap = new HashMap<>();
				accountIdScOrgMap.put("inneracctorg", innerAcct.getDynamicObject("org"));
				idPropDataMap.put(bankInnerAccountMap.get(innerAcct.getLong("id")),
						accountIdScOrgMap);
			}
			// Balances are limited to bank accounts not closed and having an inner account, plus
			// the caller's filter.
			QFilter acctQ = new QFilter("accountbank.id", "in", acctIds);
			// 取近一个月内的余额数据
			Date currentDate = DateUtils.getCurrentDate();
			// Both bounds are strict: bizdate must fall after the date DateUtils gives one month
			// back and before the next day.
			acctQ.and("bizdate", ">", DateUtils.getLastMonth(currentDate, 1));
			acctQ.and("bizdate", "<", DateUtils.getNextDay(currentDate, 1));
			acctQ.and(getQFilter());
			DataSet balDS = QueryServiceHelper.queryDataSet("query-ifmaccountbalance-n",
					"ifm_accountbalance", "id, accountbank,currency,bizdate, amount",
					acctQ.toArray(), null);
			// 最大时间所需ID数据
			DataSet maxBalDS = balDS.copy().groupBy(new String[] { "accountbank", "currency" })
					.max("bizdate").finish();
			DataSet finalBalDS = maxBalDS.join(balDS)
					.on("accountbank", "accountbank")
					.on("currency", "currency")
					.on("bizdate", "bizdate")
					.select(new String[] { "id", "accountbank", "amount" })
					.finish();
			// 过滤余额不为0的。
			finalBalDS = finalBalDS.filter("amount!=0");
			finalBalDS.forEach(row -> listIds.add(row.get("id")));
			finalBalDS.close();
			maxBalDS.close();
			balDS.close();
		}
		// A result smaller than one page is returned whole, and lastIdx jumps to its size so
		// hasNext turns false.
		if (listIds.size() < getPageSize()) {
			lastIdx = listIds.size();
			return listIds;
		}
		// Larger results are sliced, e.g. 25000 ids give [0,10000), [10000,20000) and
		// [20000,25000); each slice is a view of listIds.
		int toIndex = Math.min(lastIdx + getPageSize(), listIds.size());
		List<Object> subListIds = listIds.subList(lastIdx, toIndex);
		lastIdx = toIndex;
		return subListIds;
	}

	@Override
	public boolean hasNext() {
		return lastIdx < listIds.size();
	}
}
