// Stand-in for the platform (kd.bos), written from its callers: queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Every query runs against the in-memory DataStore, and algoKey is never used. query copies each
 * row's selected fields into plain objects, and queryOne returns the first row or null.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entity, selectFields, filters, orderBy, top);
    }

    /** Plain rows keyed by the selected names. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DataSet ds = queryDataSet(null, entity, selectFields, filters, null);
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        for (Row row : ds) {
            DynamicObject plain = rows.addNew();
            for (String name : ds.getRowMeta().getFieldNames()) {
                plain.set(name, row.get(name));
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.select(entity, filters).isEmpty();
    }
}
