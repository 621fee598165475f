// Stand-in for the platform (kd.bos), written from its callers: a record of an entity, or a plain
// row of a query (no schema). A reference holds an id or an object and reads as the referenced
// record; entries and multi-select references read as collections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The values as held: references as ids or objects. */
    public Map<String, Object> values() {
        return values;
    }

    private MainEntityType.Prop prop(String name) {
        if (type == null) {
            return null;
        }
        MainEntityType.Prop p = type.getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return p;
    }

    public synchronized Object get(String name) {
        MainEntityType.Prop p = prop(name);
        Object v = values.get(name);
        if (p != null && p.entry != null && v == null) {
            v = p.multi ? new MulBasedataDynamicObjectCollection(p.entry) : new DynamicObjectCollection(p.entry);
            values.put(name, v);
        } else if (p != null && p.ref != null && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = DataStore.find(p.ref, v);
            if (ref != null) {
                values.put(name, ref);
            }
            v = ref;
        }
        return v;
    }

    public void set(String name, Object value) {
        MainEntityType.Prop p = prop(name);
        values.put(name, p == null ? value : p.convert(value));
    }

    public boolean containsProperty(String name) {
        return type == null ? values.containsKey(name) : type.getProperties().containsKey(name);
    }

    /**
     * This stub reads the "id" value whatever the schema is, where the platform reads the entity's
     * primary key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
