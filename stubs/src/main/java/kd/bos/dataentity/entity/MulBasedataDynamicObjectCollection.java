// Stand-in for the platform (kd.bos), written from its callers: the rows of a multi-select
// reference, each holding the referenced record in fbasedataid.
package kd.bos.dataentity.entity;

import kd.bos.entity.MainEntityType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(MainEntityType rowType) {
        super(rowType);
    }
}
