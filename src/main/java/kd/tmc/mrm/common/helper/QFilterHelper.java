/*
 * Turns a filter condition saved as JSON into a QFilter for one entity, by deserializing it and
 * building it against that entity's metadata.
 */
package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 过滤条件转换
 */
public class QFilterHelper {

    /**
     * The QFilter of a saved FilterCondition JSON on the entity; null for an empty one.
     */
    public static QFilter getFilter(String entity, String filterStr) {
        if (EmptyUtil.isEmpty(filterStr)) {
            return null;
        }
        // The string must hold a serialized FilterCondition; the builder then resolves its field
        // names against the given entity.
        FilterCondition condition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity), condition, true);
        builder.buildFilter(false);
        return builder.getQFilter();
    }
}
