// Stand-in for the platform (kd.bos), written from its callers: transactions over the in-memory store. Each
// requiresNew opens its own transaction, which commits or rolls back on its own at close.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TX {

    public static TXHandle requiresNew() {
        DataStore.begin();
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
