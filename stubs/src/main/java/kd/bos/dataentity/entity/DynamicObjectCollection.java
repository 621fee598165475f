// Stand-in for the platform (kd.bos), written from its callers: the rows of an entry, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient MainEntityType rowType;

    public DynamicObjectCollection(MainEntityType rowType) {
        this.rowType = rowType;
    }

    public MainEntityType getRowType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
