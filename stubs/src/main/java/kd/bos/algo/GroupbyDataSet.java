// Stand-in for the platform (kd.bos), written from its callers: groups rows by fields (none: one
// group) and sums (as BigDecimal) or takes the largest of a field.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] {"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[] {"max", field});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source.rest()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                Object v = row.get(k);
                key.add(v instanceof Number ? Expr.toDecimal(v).stripTrailingZeros() : v);
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[keys.length + aggregates.size()];
                for (int i = 0; i < keys.length; i++) {
                    out[i] = row.get(keys[i]);
                }
                groups.put(key, out);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                String[] agg = aggregates.get(i);
                Object v = row.get(agg[1]);
                int at = keys.length + i;
                if ("sum".equals(agg[0])) {
                    out[at] = Expr.toDecimal(out[at]).add(Expr.toDecimal(v));
                } else if (v != null && (out[at] == null || Expr.compare(v, out[at]) > 0)) {
                    out[at] = v;
                }
            }
        }
        String[] names = new String[keys.length + aggregates.size()];
        System.arraycopy(keys, 0, names, 0, keys.length);
        for (int i = 0; i < aggregates.size(); i++) {
            names[keys.length + i] = aggregates.get(i)[1];
        }
        return new DataSet(names, new ArrayList<>(groups.values()));
    }
}
