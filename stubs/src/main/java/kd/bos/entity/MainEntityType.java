// Stand-in for the platform (kd.bos), written from its callers: an entity's schema, read from
// metadata/<entity>.json on the class path (a type word, another entity's name for a reference,
// a one-element list for a multi-select reference, an object for an entry).
package kd.bos.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

    /** One field: a type word (text, decimal, integer, long, boolean, date), a reference, a multi-select or an entry. */
    public static class Prop implements IDataEntityProperty {
        public final String name;
        public final String type;
        public final String ref;
        public final boolean multi;
        public final MainEntityType entry;

        Prop(String name, String type, String ref, boolean multi, MainEntityType entry) {
            this.name = name;
            this.type = type;
            this.ref = ref;
            this.multi = multi;
            this.entry = entry;
        }

        /**
         * The display name here is just the property key; in the platform, getDisplayName gives
         * the field's configured caption, which is normally a different text from its key.
         */
        @Override
        public LocaleString getDisplayName() {
            return new LocaleString(name);
        }

        /** A value kept in this field's type, whatever class came in. */
        public Object convert(Object v) {
            if (v == null || entry != null || v instanceof DynamicObject) {
                return v;
            }
            String t = ref != null ? EntityMetadataCache.getDataEntityType(ref).props.get("id").type : type;
            if (ref != null && (v.equals(0L) || v.equals(0) || "".equals(v))) {
                return null;
            }
            switch (t) {
                case "decimal":
                    return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
                case "integer":
                    return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
                case "long":
                    return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
                case "boolean":
                    return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
                case "date":
                    return v instanceof Date ? v : parseDate(v.toString());
                default:
                    return v.toString();
            }
        }
    }

    private final String name;
    private final Map<String, Prop> props = new LinkedHashMap<>();
    private final MainEntityType parent;

    MainEntityType(String name, Map<String, Object> json, MainEntityType parent) {
        this.name = name;
        this.parent = parent;
        props.put("id", new Prop("id", "long", null, false, null));
        if (parent != null) {
            props.put("pid", new Prop("pid", "long", null, false, null));
        }
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (key.startsWith("$")) {
                continue;
            }
            if (v instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> sub = (Map<String, Object>) v;
                String entryName = sub.containsKey("$entity") ? (String) sub.get("$entity") : name + "." + key;
                MainEntityType entryType = new MainEntityType(entryName, sub, this);
                EntityMetadataCache.register(entryType);
                props.put(key, new Prop(key, null, null, false, entryType));
            } else if (v instanceof List) {
                String target = (String) ((List<?>) v).get(0);
                Map<String, Object> row = Collections.singletonMap("fbasedataid", target);
                props.put(key, new Prop(key, null, null, true, new MainEntityType(name + "." + key, row, this)));
            } else if (TYPES.contains((String) v)) {
                props.put(key, new Prop(key, (String) v, null, false, null));
            } else {
                props.put(key, new Prop(key, null, (String) v, false, null));
            }
        }
    }

    private static final List<String> TYPES = java.util.Arrays.asList("text", "decimal", "integer", "long", "boolean", "date");

    public String getName() {
        return name;
    }

    /** The entity this entry's rows belong to; null for a main entity. */
    public MainEntityType getParent() {
        return parent;
    }

    public Map<String, Prop> getProperties() {
        return props;
    }

    /** yyyy-MM-dd, or "today", "today+N", "today-N" (days) so that a data file keeps its meaning over time. */
    public static Date parseDate(String s) {
        if (s.startsWith("today")) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTime(parseDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
            day.add(java.util.Calendar.DATE, s.length() > 5 ? Integer.parseInt(s.substring(s.charAt(5) == '+' ? 6 : 5)) : 0);
            return day.getTime();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }
}
