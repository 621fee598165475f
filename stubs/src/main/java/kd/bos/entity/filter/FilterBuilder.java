// Stand-in for the platform (kd.bos), written from its callers: turns a saved filter into a QFilter (rows
// joined with and; a row filters on its ids, else on its values).
package kd.bos.entity.filter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreError) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreError) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<FilterValue> values = row.getBaseDataIds().isEmpty() ? row.getValue() : row.getBaseDataIds();
            List<Object> plain = values.stream().map(FilterValue::getValue).collect(Collectors.toList());
            Object value = "in".equals(row.getCompareType()) ? plain : plain.isEmpty() ? null : plain.get(0);
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
