/*
 * Pages through letters of credit whose unaccepted amount is above zero, using an inner
 * IdPaginator for raw id pages and filtering each page. For each id kept, idPropDataMap holds
 * "nonpayamount" and "validdate" for the current page only.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
  * <p>类名称：信用证每页记录到实现类</p>
  */

public class LCPaginator extends IdPaginator {

	/**
	 * Field initialisers run after the superclass constructor, so the entity and filter passed in
	 * are already set here.
	 */
	private IdPaginator lcIdPaginator = new IdPaginator(getSourceEntity(), getQFilter());

	public LCPaginator(String entity, QFilter qFilter) {
		super(entity, qFilter);
	}

	@Override
	public List<Object> nextPageIds() {
		List<Object> listIds = new ArrayList<>();
		// 非空页直接返回，空页直接取下一页
		do {
			List<Object> lcIds = lcIdPaginator.nextPageIds();
			// Cleared on each round so the map holds only the page being returned.
			idPropDataMap.clear();
			// 信用证
			QFilter lcIdQFilter = new QFilter("id", "in", lcIds);
			// The letter amount is raised by the upper tolerance percentage, e.g. 1000 with 10
			// gives 1100.
			DataSet lcDS = QueryServiceHelper.queryDataSet("AbstractBaseList_arr",
					"lc_lettercredit", "id,amount*(1+amountscaleupper/100) lcamount,validdate",
					new QFilter[] { lcIdQFilter }, "id asc");
			// 全部已承兑业务量
			GroupbyDataSet arrivalAmtDs = QueryServiceHelper.queryDataSet("AbstractBaseList_arr",
					"lc_arrival", "case when arrivalway='protest' then arrivalamount else doneamount end doneamount,lettercredit",
					new QFilter[] { new QFilter("billstatus", "=", "C"), new QFilter("lettercredit", "in", lcIds) },
					null).groupBy(new String[] { "lettercredit" });
			// 信用证--合计承兑金额
			DataSet payAmountDs = arrivalAmtDs.sum("doneamount").finish();
			// A left join keeps a letter of credit that has no completed arrival yet.
			lcDS = lcDS.join(payAmountDs, JoinType.LEFT).on("id", "lettercredit")
					.select(new String[] { "id", "lcamount", "validdate" }, new String[] { "doneamount" })
					.finish();
			// 合计未承兑额 = 信用证金额 - 合计已承兑
			lcDS = lcDS.select("id,validdate, lcamount-doneamount as nonpayamount")
					.filter("nonpayamount>0");
			lcDS.forEach(row -> {
				Long id = row.getLong("id");
				listIds.add(id);
				// 不同源数据，封装不同props值
				Map<String, Object> propData = new HashMap<>(5);
				propData.put("nonpayamount", row.getBigDecimal("nonpayamount"));
				propData.put("validdate", row.getDate("validdate"));
				idPropDataMap.put(id, propData);
			});
			lcDS.close();
			payAmountDs.close();
			currentIds = listIds;
		} while (listIds.isEmpty() && lcIdPaginator.hasNext());
		return listIds;
	}

	@Override
	public boolean hasNext() {
		// Follows the inner id paging, so it can be true while the next call returns an empty list
		// because every remaining letter is filtered out.
		return lcIdPaginator.hasNext();
	}
}
