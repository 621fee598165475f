// Stand-in for the platform (kd.bos), written from its callers: rows in memory. Reading them
// (hasNext/next, iterator, forEach) consumes them; every other call works on the rows not yet read.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row> {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    /**
     * rest() lists the unread rows without moving pos, so filter, select, addFields, map, groupBy
     * and join leave this DataSet readable; on the platform such an operator uses up the DataSet,
     * and copy() is needed to read it again.
     */
    List<Row> rest() {
        List<Row> rest = new ArrayList<>();
        for (int i = pos; i < rows.size(); i++) {
            rest.add(new Row(meta, rows.get(i)));
        }
        return rest;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), new ArrayList<>(rows.subList(pos, rows.size())));
    }

    /**
     * This stub's close only marks every row as read; the platform's close also releases what the
     * DataSet holds.
     */
    public void close() {
        pos = rows.size();
    }

    public DataSet filter(String expr) {
        Expr.Node node = Expr.parse(expr, new HashSet<>());
        List<Object[]> kept = new ArrayList<>();
        for (Row row : rest()) {
            if (Boolean.TRUE.equals(node.eval(row::get))) {
                kept.add(row.values);
            }
        }
        return new DataSet(meta.getFieldNames(), kept);
    }

    public DataSet select(String exprs) {
        return compute(Expr.parseList(exprs, new HashSet<>()), false);
    }

    public DataSet addFields(String[] exprs, String[] names) {
        List<Expr.Item> items = new ArrayList<>();
        for (int i = 0; i < exprs.length; i++) {
            items.add(new Expr.Item(Expr.parse(exprs[i], new HashSet<>()), names[i]));
        }
        return compute(items, true);
    }

    private DataSet compute(List<Expr.Item> items, boolean keep) {
        int base = keep ? meta.getFieldNames().length : 0;
        String[] names = new String[base + items.size()];
        System.arraycopy(meta.getFieldNames(), 0, names, 0, base);
        for (int i = 0; i < items.size(); i++) {
            names[base + i] = items.get(i).name;
        }
        List<Object[]> out = new ArrayList<>();
        for (Row row : rest()) {
            Object[] values = new Object[names.length];
            System.arraycopy(row.values, 0, values, 0, base);
            for (int i = 0; i < items.size(); i++) {
                values[base + i] = items.get(i).node.eval(row::get);
            }
            out.add(values);
        }
        return new DataSet(names, out);
    }

    /** Rows of both, by position, under this DataSet's names. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows.subList(pos, rows.size()));
        all.addAll(other.rows.subList(other.pos, other.rows.size()));
        return new DataSet(meta.getFieldNames(), all);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Row row : rest()) {
            out.add(function.map(row));
        }
        return new DataSet(function.getResultRowMeta().getFieldNames(), out);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }
}
