/*
 * Wraps a list in a DataObject; the constructor marks it OBJECT_LIST and size reports the list's
 * length.
 */
package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * A DataObject holding a list of objects; subclasses set their own type.
 */
@SuppressWarnings("serial")
public class ObjectList<T> extends DataObject {

    protected List<T> list = new ArrayList<T>();

    public ObjectList() {
        // Runs before a subclass constructor body, so a subclass can overwrite the type
        // afterwards.
        type = DataObjectType.OBJECT_LIST;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    @Override
    public int size() {
        return list.size();
    }
}
