// Stand-in for the platform (kd.bos), written from its callers: a filter on an entity's fields.
// and/or change this filter and return it, so a chain reads left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Expr;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The field paths this filter reads. */
    public void collectProperties(Set<String> into) {
        into.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(into);
        }
    }

    public boolean test(Function<String, Object> fields) {
        boolean result = testOwn(fields.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(fields);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> Expr.same(actual, v));
            case "=":
                return Expr.same(actual, value);
            case "!=":
                return !Expr.same(actual, value);
            case ">":
            case "<":
            case ">=":
            case "<=":
                if (actual == null || value == null) {
                    return false;
                }
                int c = Expr.compare(actual, value);
                return ">".equals(cp) ? c > 0 : "<".equals(cp) ? c < 0 : ">=".equals(cp) ? c >= 0 : c <= 0;
            // Operators that the platform's QFilter accepts, such as "not in" and "like", have no
            // case in this stub and throw here.
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }
}
