// Stand-in for the platform (kd.bos), written from its callers: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        int i = meta.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return values[i];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : Expr.toDecimal(v);
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).intValue();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
