/*
 * Stand-in for the platform: the metadata service. It reads the application's metadata
 * (metadata.json on the class path): entities with their fields, operations and workflow flag.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public final class Metadata {

    /** A field: its kind (text, long, int, decimal, bool, date, ref, mref, entry) and what it points to. */
    public static final class Field implements IDataEntityProperty {
        public final String name;
        public final String kind;
        public final String refEntity;
        public final MainEntityType entryType;

        Field(String name, String kind, String refEntity, MainEntityType entryType) {
            this.name = name;
            this.kind = kind;
            this.refEntity = refEntity;
            this.entryType = entryType;
        }

        @Override
        public String getName() {
            return name;
        }

        public boolean isRef() {
            return "ref".equals(kind);
        }

        public boolean isCollection() {
            return "entry".equals(kind) || "mref".equals(kind);
        }
    }

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static JSONObject entities;

    private Metadata() {
    }

    private static synchronized JSONObject entities() {
        if (entities == null) {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata.json")) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                entities = JSON.parseObject(text, Feature.OrderedField).getJSONObject("entities");
            } catch (IOException e) {
                throw new IllegalStateException("metadata.json unreadable", e);
            }
            // the platform's own entities: attachments and workflow process instances
            entities.put("bos_attachment", JSON.parseObject(
                "{\"fields\":{\"formid\":\"text\",\"pkid\":\"long\",\"panelkey\":\"text\",\"name\":\"text\",\"url\":\"text\"}}", Feature.OrderedField));
            entities.put("wf_process", JSON.parseObject(
                "{\"fields\":{\"businesskey\":\"text\",\"entitynumber\":\"text\",\"state\":\"text\"}}"));
            // what the servers outside the application were asked: the licence server and the AI server
            entities.put("lic_request", JSON.parseObject(
                "{\"fields\":{\"action\":\"text\",\"certtype\":\"text\",\"biztype\":\"text\",\"ids\":\"text\",\"state\":\"text\"}}",
                Feature.OrderedField));
            entities.put("ai_request", JSON.parseObject(
                "{\"fields\":{\"action\":\"text\",\"appfile\":\"long\",\"org\":\"long\",\"requesttime\":\"date\"}}",
                Feature.OrderedField));
            // what the mail and SMS server stand-in was asked to send (MsgServer)
            entities.put("msg_sent", JSON.parseObject(
                "{\"fields\":{\"channel\":\"text\",\"address\":\"text\",\"title\":\"text\",\"content\":\"text\",\"sendtime\":\"date\"}}"));
        }
        return entities;
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            JSONObject def = entities().getJSONObject(entity);
            if (def == null) {
                throw new IllegalArgumentException("entity not in metadata: " + entity);
            }
            type = build(entity, def.getJSONObject("fields"));
            TYPES.put(entity, type);
        }
        return type;
    }

    private static MainEntityType build(String name, JSONObject fieldDefs) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        fields.put("id", new Field("id", "long", null, null));
        if (fieldDefs != null) {
            for (Map.Entry<String, Object> e : fieldDefs.entrySet()) {
                fields.put(e.getKey(), field(name, e.getKey(), e.getValue()));
            }
        }
        return new MainEntityType(name, fields);
    }

    private static Field field(String owner, String name, Object def) {
        if (def instanceof JSONObject) {
            return new Field(name, "entry", null, build(owner + "." + name, (JSONObject) def));
        }
        String text = String.valueOf(def);
        if (text.startsWith("ref:")) {
            return new Field(name, "ref", text.substring(4), null);
        }
        if (text.startsWith("mref:")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("fbasedataid", "ref:" + text.substring(5));
            return new Field(name, "mref", text.substring(5), build(owner + "." + name, new JSONObject(row)));
        }
        return new Field(name, text, null, null);
    }

    public static boolean hasWorkflow(String entity) {
        JSONObject def = entities().getJSONObject(entity);
        return def != null && def.getBooleanValue("workflow");
    }

    /** The operation of an entity, or null where the metadata has none under that key. */
    public static JSONObject operation(String entity, String opKey) {
        JSONObject def = entities().getJSONObject(entity);
        JSONObject ops = def == null ? null : def.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    public static JSONArray list(JSONObject op, String key) {
        JSONArray list = op == null ? null : op.getJSONArray(key);
        return list == null ? new JSONArray() : list;
    }
}
