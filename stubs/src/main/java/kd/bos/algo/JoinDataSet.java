// Stand-in for the platform (kd.bos), written from its callers: an inner join, or a left join that
// keeps every row of the left side (with nulls where the right has no match); a select name is
// looked up left first.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftNames;
    private String[] rightNames;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] names) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String name : names) {
            (left.getRowMeta().indexOf(name) >= 0 ? l : r).add(name);
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
    }

    public JoinDataSet select(String[] leftNames, String[] rightNames) {
        this.leftNames = leftNames;
        this.rightNames = rightNames;
        return this;
    }

    public DataSet finish() {
        String[] names = new String[leftNames.length + rightNames.length];
        System.arraycopy(leftNames, 0, names, 0, leftNames.length);
        System.arraycopy(rightNames, 0, names, leftNames.length, rightNames.length);
        List<Row> rights = right.rest();
        List<Object[]> out = new ArrayList<>();
        for (Row l : left.rest()) {
            List<Row> matches = new ArrayList<>();
            for (Row r : rights) {
                if (on.stream().allMatch(pair -> Expr.same(l.get(pair[0]), r.get(pair[1])))) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty() && type == JoinType.LEFT) {
                matches.add(null);
            }
            for (Row r : matches) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < leftNames.length; i++) {
                    values[i] = l.get(leftNames[i]);
                }
                for (int i = 0; i < rightNames.length; i++) {
                    values[leftNames.length + i] = r == null ? null : r.get(rightNames[i]);
                }
                out.add(values);
            }
        }
        return new DataSet(names, out);
    }
}
