// Stand-in for the platform (kd.bos), written from its callers: the field names of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    int indexOf(String name) {
        return Arrays.asList(fieldNames).indexOf(name);
    }
}
