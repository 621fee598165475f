// Stand-in for the platform (kd.bos), written from its callers: an open transaction.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DataStore.end(rollback);
    }
}
