// Stand-in for the platform (kd.bos), written from its callers: the in-memory store that the
// service helpers read and write. Records are kept as copies (references as ids); an entry path in
// a query gives one row per entry row; transactions keep an undo list that a rollback replays.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    /** Entry rows saved on their own before their parent, by entry entity and parent id. */
    private static final Map<String, List<DynamicObject>> PENDING = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    /** Entity and id of each record written, for the host runner to show what a job wrote. */
    public static final Map<String, Object[]> WRITTEN = new LinkedHashMap<>();
    private static final ThreadLocal<Deque<List<Object[]>>> TX = ThreadLocal.withInitial(ArrayDeque::new);

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        PENDING.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : copy(stored);
    }

    /** Whole records of which some row matches the filters. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject rec : matching(entity, filters)) {
            found.add(copy(rec));
        }
        return found;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = matching(entity, filters);
        for (DynamicObject rec : gone) {
            put(entity, rec.getPkValue(), null);
        }
        return gone.size();
    }

    private static List<DynamicObject> matching(String entity, QFilter[] filters) {
        List<String> entries = entries(entity, filters, new LinkedHashSet<>());
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            for (Function<String, Object> fields : rows(rec, entries)) {
                if (test(filters, fields)) {
                    found.add(rec);
                    break;
                }
            }
        }
        return found;
    }

    /** Select list items are expressions over field paths; orderBy like "id asc", ascending. */
    public static synchronized DataSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Set<String> paths = new LinkedHashSet<>();
        List<Expr.Item> items = Expr.parseList(selectFields, paths);
        List<String> entries = entries(entity, filters, paths);
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            for (Function<String, Object> fields : rows(rec, entries)) {
                if (test(filters, fields)) {
                    Object[] values = new Object[items.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = items.get(i).node.eval(fields);
                    }
                    out.add(values);
                }
            }
        }
        String[] names = items.stream().map(item -> item.name).toArray(String[]::new);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word of the order string is used here, so a direction such as desc is
            // ignored and any later sort fields are not applied, whereas the platform's query
            // honours desc and every listed sort field.
            String[] order = orderBy.trim().split("\\s+");
            int at = java.util.Arrays.asList(names).indexOf(order[0]);
            out.sort((a, b) -> a[at] == null ? -1 : b[at] == null ? 1 : Expr.compare(a[at], b[at]));
        }
        return new DataSet(names, top >= 0 && top < out.size() ? new ArrayList<>(out.subList(0, top)) : out);
    }

    private static boolean test(QFilter[] filters, Function<String, Object> fields) {
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(fields)) {
                return false;
            }
        }
        return true;
    }

    /** The entries (not multi-select references) that the filters' and the given paths start with. */
    private static List<String> entries(String entity, QFilter[] filters, Set<String> paths) {
        for (QFilter filter : filters) {
            if (filter != null) {
                filter.collectProperties(paths);
            }
        }
        Map<String, MainEntityType.Prop> props = EntityMetadataCache.getDataEntityType(entity).getProperties();
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            MainEntityType.Prop p = props.get(path.split("\\.")[0]);
            if (p != null && p.entry != null && !p.multi) {
                entries.add(p.name);
            }
        }
        return new ArrayList<>(entries);
    }

    /** One field reader per combination of the rows of the entries. */
    private static List<Function<String, Object>> rows(DynamicObject rec, List<String> entries) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String entry : entries) {
            Object rows = rec.values().get(entry);
            List<DynamicObject> entryRows = rows == null || ((List<?>) rows).isEmpty()
                    ? Collections.singletonList(null) : (DynamicObjectCollection) rows;
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                for (DynamicObject row : entryRows) {
                    Map<String, DynamicObject> m = new HashMap<>(combo);
                    m.put(entry, row);
                    next.add(m);
                }
            }
            combos = next;
        }
        List<Function<String, Object>> readers = new ArrayList<>();
        for (Map<String, DynamicObject> combo : combos) {
            readers.add(path -> resolve(rec, path.split("\\."), 0, combo));
        }
        return readers;
    }

    /** A reference reads as its id (0 when empty) at the end of a path, or leads to the referenced record. */
    private static Object resolve(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> entryRows) {
        MainEntityType.Prop p = obj.getDataEntityType().getProperties().get(segs[i]);
        if (p == null) {
            throw new IllegalArgumentException(obj.getDataEntityType().getName() + " has no property " + segs[i]);
        }
        Object v = obj.values().get(segs[i]);
        if (p.multi) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : v == null ? new ArrayList<DynamicObject>() : (List<DynamicObject>) v) {
                ids.add(row.values().get("fbasedataid"));
            }
            return ids;
        }
        if (p.entry != null) {
            DynamicObject row = entryRows.get(segs[i]);
            return row == null ? null : resolve(row, segs, i + 1, Collections.emptyMap());
        }
        if (p.ref != null) {
            Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            if (i == segs.length - 1 || i == segs.length - 2 && "id".equals(segs[i + 1])) {
                return id == null ? 0L : id;
            }
            DynamicObject target = id == null ? null : table(p.ref).get(id);
            return target == null ? null : resolve(target, segs, i + 1, Collections.emptyMap());
        }
        return v;
    }

    public static synchronized void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MainEntityType type = obj.getDataEntityType();
            giveIds(obj);
            if (type.getParent() != null) {
                saveRow(obj);
                continue;
            }
            DynamicObject stored = copy(obj);
            for (MainEntityType.Prop p : type.getProperties().values()) {
                List<DynamicObject> waiting = p.entry == null ? null : PENDING.remove(p.entry.getName() + "#" + obj.getPkValue());
                if (waiting != null) {
                    stored.getDynamicObjectCollection(p.name).addAll(waiting);
                }
            }
            put(type.getName(), obj.getPkValue(), stored);
        }
    }

    /** An entry row saved on its own goes into its parent's entry, or waits for the parent. */
    private static void saveRow(DynamicObject row) {
        MainEntityType type = row.getDataEntityType();
        Object pid = row.values().get("pid");
        DynamicObject parent = table(type.getParent().getName()).get(pid);
        if (parent == null) {
            PENDING.computeIfAbsent(type.getName() + "#" + pid, k -> new ArrayList<>()).add(copy(row));
            return;
        }
        parent = copy(parent);
        for (MainEntityType.Prop p : type.getParent().getProperties().values()) {
            if (p.entry == type) {
                DynamicObjectCollection rows = parent.getDynamicObjectCollection(p.name);
                rows.removeIf(r -> r.getPkValue().equals(row.getPkValue()));
                rows.add(copy(row));
            }
        }
        put(type.getParent().getName(), pid, parent);
    }

    private static void giveIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id)) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    private static void put(String entity, Object id, DynamicObject stored) {
        WRITTEN.put(entity + "#" + id, new Object[] {entity, id});
        Deque<List<Object[]>> frames = TX.get();
        if (!frames.isEmpty()) {
            frames.peek().add(new Object[] {entity, id, table(entity).get(id)});
        }
        if (stored == null) {
            table(entity).remove(id);
        } else {
            table(entity).put(id, stored);
        }
    }

    /** A deep copy that holds references as ids. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = from instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(from.getRowType()) : new DynamicObjectCollection(from.getRowType());
                for (DynamicObject row : from) {
                    to.add(copy(row));
                }
                v = to;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            c.values().put(e.getKey(), v);
        }
        return c;
    }

    public static void begin() {
        TX.get().push(new ArrayList<>());
    }

    /** Ends the innermost transaction: a rollback puts back what it changed, a commit keeps it. */
    public static synchronized void end(boolean rollback) {
        List<Object[]> undo = TX.get().pop();
        for (int i = undo.size() - 1; rollback && i >= 0; i--) {
            Object[] u = undo.get(i);
            if (u[2] == null) {
                table((String) u[0]).remove(u[1]);
            } else {
                table((String) u[0]).put(u[1], (DynamicObject) u[2]);
            }
        }
    }

    /** Loads a data file: entity name → list of records (references as ids, multi-select as lists of ids, entries as lists of rows). */
    @SuppressWarnings("unchecked")
    public static void load(InputStream json) throws IOException {
        Map<String, List<Map<String, Object>>> data = new ObjectMapper()
                .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readValue(json, LinkedHashMap.class);
        for (Map.Entry<String, List<Map<String, Object>>> e : data.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            for (Map<String, Object> record : e.getValue()) {
                save(new DynamicObject[] {fromJson(type, record)});
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromJson(MainEntityType type, Map<String, Object> record) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : record.entrySet()) {
            MainEntityType.Prop p = type.getProperties().get(e.getKey());
            if (p == null) {
                throw new IllegalArgumentException(type.getName() + " has no property " + e.getKey());
            }
            if (p.entry != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.name);
                for (Object v : (List<Object>) e.getValue()) {
                    DynamicObject row = p.multi ? rows.addNew() : fromJson(p.entry, (Map<String, Object>) v);
                    if (p.multi) {
                        row.set("fbasedataid", v);
                    } else {
                        rows.add(row);
                    }
                }
            } else {
                obj.set(p.name, e.getValue());
            }
            if ("id".equals(p.name) && e.getValue() instanceof Number) {
                IDS.accumulateAndGet(((Number) e.getValue()).longValue(), Math::max);
            }
        }
        return obj;
    }
}
