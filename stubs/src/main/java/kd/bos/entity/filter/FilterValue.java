// Stand-in for the platform (kd.bos), written from its callers: one value of a saved filter row.
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
