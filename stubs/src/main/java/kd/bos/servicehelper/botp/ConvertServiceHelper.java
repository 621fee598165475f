// Stand-in for the platform (kd.bos), written from its callers: converts source bills into a target entity.
// The host runs a conversion rule; this stand-in keeps no rule store, so it copies the properties
// and entry rows that the two entities share by name, whatever the rule id.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class ConvertServiceHelper {

    /** One new, unsaved target object per source record found, in the order of the ids. */
    public static DynamicObject[] convert(String ruleId, String sourceEntity, String targetEntity, List<Object> sourceIds) {
        MainEntityType target = EntityMetadataCache.getDataEntityType(targetEntity);
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : sourceIds) {
            DynamicObject source = DataStore.find(sourceEntity, id);
            if (source != null) {
                out.add(copyShared(source, target));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static DynamicObject copyShared(DynamicObject source, MainEntityType target) {
        DynamicObject obj = new DynamicObject(target);
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            MainEntityType.Prop p = target.getProperties().get(e.getKey());
            if (p == null || "id".equals(p.name) || "pid".equals(p.name)) {
                continue;
            }
            if (p.entry == null) {
                obj.set(p.name, e.getValue());
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.name);
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                rows.add(copyShared(row, p.entry));
            }
        }
        return obj;
    }
}
