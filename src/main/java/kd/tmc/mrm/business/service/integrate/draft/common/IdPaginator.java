/*
 * Pages through the ids of one entity that match a filter, in ascending id order and 10000 at a
 * time, by asking each time for ids greater than the last id seen. Subclasses for bank balances,
 * inner account balances and letters of credit replace the paging and fill idPropDataMap with
 * extra values per id, which callers read with getByIdAndProp. createPaginatorBy picks the class
 * from the entity name.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
  * <p>类名称：分页获取ID</p>
  */

public class IdPaginator {

	private static Log logger = LogFactory.getLog(IdPaginator.class);

	private static final int DB_PAGE_SIZE = 10000;

	private String sourceEntity;

	private QFilter qFilter;
	// 当前页最后一个ID。
	protected Long lastId;

	/**
	 * Set only by nextPageIds, so hasNext needs at least one nextPageIds call before it.
	 */
	protected List<Object> currentIds;

	protected Map<Long, Map<String, Object>> idPropDataMap = new HashMap<>();

	public Object getByIdAndProp(Long id, String prop) {
		Map<String, Object> propData = idPropDataMap.get(id);
		if (propData != null) {
			return propData.get(prop);
		}
		return null;
	}

	public IdPaginator(String entity, QFilter qFilter) {
		sourceEntity = entity;
		this.qFilter = qFilter;
		lastId = 0L;
	}

	public List<Object> nextPageIds() {
		logger.info("分批取id开始。。");
		DataSet idDs = null;
		List<Object> listIds = new ArrayList<>();
		// Keyset paging: a start of 0 plus "id asc" lets each query resume after the previous page
		// without offsets.
		QFilter pageFilter = new QFilter("id", ">", lastId);
		try {
			idDs = QueryServiceHelper.queryDataSet("batch-query-id", getSourceEntity(), "id",
					new QFilter[] { qFilter, pageFilter }, "id asc", getPageSize());
			idDs.forEach(row -> {
				listIds.add(row.get("id"));
			});
		} finally {
			if (idDs != null) { idDs.close(); }
		}
		logger.info("分批取id结束。。");
		// An empty page keeps lastId, so a further call repeats the same query.
		if (listIds.size() > 0) { lastId = (Long) listIds.get(listIds.size() - 1); }
		currentIds = listIds;
		return listIds;
	}

	public boolean hasNext() {
		if (currentIds.isEmpty()) { return false; }
		// A short page means the end was reached, while a full one may be followed by an empty
		// page, e.g. exactly 20000 ids give pages of 10000, 10000 and then 0.
		return getPageSize() <= currentIds.size();
	}

	protected int getPageSize() {
		return IdPaginator.DB_PAGE_SIZE;
	}

	public String getSourceEntity() {
		return sourceEntity;
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	public static IdPaginator createPaginatorBy(String entity, QFilter qFilter) {
		switch (entity) {
			case "bei_bankbalance":
				return new AcctBalPaginator(entity, qFilter);
			case "ifm_accountbalance":
				return new InnerAcctBalPaginator(entity, qFilter);
			case "lc_lettercredit":
				return new LCPaginator(entity, qFilter);
		}
		// Any other entity name gets plain id paging.
		return new IdPaginator(entity, qFilter);
	}
}
