// Stand-in for the platform (kd.bos), written from its callers: deletes the records that match a filter.
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
