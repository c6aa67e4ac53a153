/*
 * Stand-in for the platform: an entity type (or an entry's row type) with its fields.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Metadata;

public class MainEntityType {

    private final String name;
    private final Map<String, IDataEntityProperty> fields;

    public MainEntityType(String name, Map<String, IDataEntityProperty> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    public Metadata.Field field(String key) {
        return (Metadata.Field) fields.get(key);
    }
}
