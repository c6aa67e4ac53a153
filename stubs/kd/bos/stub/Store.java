/*
 * Stand-in for the platform: the database, in memory. One table per entity; records are kept as
 * copies with references reduced to ids, so every load gives a fresh object. It also holds the
 * host's answers read from the runner's input (user, org, permissions, app parameters).
 */
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static JSONObject env = new JSONObject();
    private static long nextId = 100000L;

    private Store() {
    }

    /** Empties the store and fills it from the runner's input: {"records": {entity: [...]}, ...}. */
    public static synchronized void reset(JSONObject input) {
        tables = new LinkedHashMap<>();
        env = input == null ? new JSONObject() : input;
        JSONObject records = env.getJSONObject("records");
        if (records != null) {
            for (String entity : records.keySet()) {
                for (Object rec : records.getJSONArray(entity)) {
                    save(fromJson(Metadata.type(entity), (JSONObject) rec));
                }
            }
        }
    }

    /** The host's answers from the input, e.g. "superUsers", "appParams". */
    public static JSONObject env() {
        return env;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    private static DynamicObject fromJson(MainEntityType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Metadata.Field field = type.field(e.getKey());
            Object v = e.getValue();
            if (field != null && field.isCollection() && v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    rows.add(row instanceof JSONObject ? fromJson(field.entryType, (JSONObject) row)
                        : fromJson(field.entryType, new JSONObject(Map.of("fbasedataid", row))));
                }
            } else if (field != null && "date".equals(field.kind)) {
                obj.set(e.getKey(), DynamicObject.toDate(v));
            } else if (field != null && "decimal".equals(field.kind) && v != null) {
                obj.set(e.getKey(), new java.math.BigDecimal(v.toString()));
            } else {
                obj.set(e.getKey(), v);
            }
        }
        return obj;
    }

    /**
     * The records of an operation as the form hands them over: the input's "formRecords" of the entity (new
     * ones not yet stored, or edited ones) take the place of the stored records with the same id.
     */
    public static synchronized DynamicObject[] withFormRecords(String entity, List<Long> ids, DynamicObject[] stored) {
        JSONObject form = env.getJSONObject("formRecords");
        JSONArray list = form == null ? null : form.getJSONArray(entity);
        if (list == null) {
            return stored;
        }
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject obj : stored) {
            byId.put(obj.getLong("id"), obj);
        }
        for (Object rec : list) {
            DynamicObject obj = fromJson(Metadata.type(entity), (JSONObject) rec);
            if (ids.contains(obj.getLong("id"))) {
                byId.put(obj.getLong("id"), obj);
            }
        }
        return byId.values().toArray(new DynamicObject[0]);
    }

    /** A copy with references reduced to ids and new rows given ids. */
    private static DynamicObject copy(DynamicObject src, boolean assignIds) {
        MainEntityType type = src.getDataEntityType();
        DynamicObject dst = new DynamicObject(type);
        if (assignIds && src.getLong("id") == 0L) {
            src.set("id", newId());
        }
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Metadata.Field field = type.field(e.getKey());
            Object v = e.getValue();
            if (field != null && field.isCollection()) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (Collection<DynamicObject>) v) {
                    rows.add(copy(row, assignIds));
                }
            } else if (v instanceof DynamicObject) {
                long id = DynamicObject.toLong(v);
                dst.values().put(e.getKey(), id == 0L ? null : id);
            } else {
                dst.values().put(e.getKey(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return dst;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized void save(DynamicObject obj) {
        DynamicObject stored = copy(obj, true);
        long id = stored.getLong("id");
        nextId = Math.max(nextId, id + 1);
        table(obj.getDataEntityType().getName()).put(id, stored);
    }

    public static synchronized DynamicObject[] query(String entity, QFilter[] filters) {
        MainEntityType type = Metadata.type(entity);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : table(type.getName()).values()) {
            DynamicObject obj = copy(stored, false);
            if (QFilter.matches(filters, obj)) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** The record a reference points to, or null where it is gone. */
    public static synchronized DynamicObject loadRef(String entity, long id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : copy(stored, false);
    }

    public static synchronized void delete(String entity, Collection<Long> ids) {
        table(entity).keySet().removeAll(ids);
    }

    /** Every stored record that refers to the given record through a reference field. */
    public static synchronized List<DynamicObject> referrers(String entity, long id) {
        List<DynamicObject> found = new ArrayList<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : tables.entrySet()) {
            for (DynamicObject obj : t.getValue().values()) {
                for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                    Metadata.Field field = obj.getDataEntityType().field(e.getKey());
                    if (field != null && field.isRef() && entity.equals(field.refEntity)
                        && DynamicObject.toLong(e.getValue()) == id) {
                        found.add(obj);
                    }
                }
            }
        }
        return found;
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((k, v) -> {
            Map<Long, DynamicObject> t = new LinkedHashMap<>();
            v.forEach((id, obj) -> t.put(id, copy(obj, false)));
            copy.put(k, t);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** All records as JSON, references as ids, dates as text. */
    public static synchronized JSONObject dump() {
        JSONObject out = new JSONObject(true);
        tables.forEach((entity, t) -> {
            JSONArray list = new JSONArray();
            t.values().forEach(obj -> list.add(toJson(obj)));
            if (!list.isEmpty()) {
                out.put(entity, list);
            }
        });
        return out;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        obj.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(toJson(r)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            json.put(k, v);
        });
        return json;
    }
}
