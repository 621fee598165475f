// Stand-in for the platform (kd.bos), written from its callers: saves records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objs) {
        DataStore.save(objs);
    }
}
