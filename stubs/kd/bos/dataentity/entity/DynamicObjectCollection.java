/*
 * Stand-in for the platform: the rows of an entry (or of a multi-select reference) of a record.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient MainEntityType rowType;
    private final transient Object parent;

    public DynamicObjectCollection(MainEntityType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public MainEntityType getDynamicObjectType() {
        return rowType;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
