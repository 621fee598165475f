// Stand-in for the platform (kd.bos), written from its callers: the kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
