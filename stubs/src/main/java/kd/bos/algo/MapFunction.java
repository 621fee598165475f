// Stand-in for the platform (kd.bos), written from its callers: maps each row of a DataSet to new values.
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
