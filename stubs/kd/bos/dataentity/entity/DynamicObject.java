/*
 * Stand-in for the platform: a data record, backed by a map and typed by its entity. Dotted reads
 * ("createorg.name") follow references through the store; a reference may be set to an id or to
 * an object, and "<ref>_id" reads or sets the id alone.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        for (String key : type.getAllFields().keySet()) {
            values.put(key, defaultValue(type.field(key)));
        }
    }

    private Object defaultValue(Metadata.Field field) {
        switch (field.kind) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            case "entry":
            case "mref":
                return new DynamicObjectCollection(field.entryType);
            default:
                return null;
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The raw values, references as ids or objects; for the store. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String key) {
        return type.field(key) != null || values.containsKey(key);
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        Metadata.Field field = type.field(key);
        if (field == null && key.endsWith("_id")) {
            Metadata.Field ref = type.field(key.substring(0, key.length() - 3));
            if (ref != null && ref.isRef()) {
                Object v = values.get(ref.name);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (v == null ? 0L : v);
            }
        }
        Object v = values.get(key);
        if (field != null && field.isRef() && v != null && !(v instanceof DynamicObject)) {
            // A reference held as an id is loaded from the stub's store on first read and kept in
            // place of the id. An id with no stored record reads as null and stays an id, so the
            // next read tries the store again.
            DynamicObject ref = Store.loadRef(field.refEntity, toLong(v));
            if (ref != null) {
                values.put(key, ref);
            }
            return ref;
        }
        return v;
    }

    public void set(String key, Object value) {
        Metadata.Field field = type.field(key);
        if (field == null && key.endsWith("_id")) {
            Metadata.Field ref = type.field(key.substring(0, key.length() - 3));
            if (ref != null && ref.isRef()) {
                field = ref;
                key = ref.name;
            }
        }
        // A reference set to a plain id is kept as a long, and an id of 0 clears it to null. The
        // referenced object is loaded only on a later get.
        if (field != null && field.isRef() && value != null && !(value instanceof DynamicObject)) {
            long id = toLong(value);
            value = id == 0L ? null : id;
        } else if (field != null && "long".equals(field.kind) && value != null) {
            value = toLong(value);
        } else if (field != null && "text".equals(field.kind) && value != null && !(value instanceof String)) {
            value = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
        }
        values.put(key, value);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null || v instanceof String ? (String) v : String.valueOf(v);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0L;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String key) {
        return toDate(get(key));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
