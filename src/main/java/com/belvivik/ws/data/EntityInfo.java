/*
 * Gives entities identity by id: toString and hashCode use the id when it is set and fall back to
 * the IdObject versions otherwise.
 */
package com.belvivik.ws.data;

import com.belvivik.data.IdObject;

public class EntityInfo extends IdObject {

    @Override
    public String toString() {
        return (this.id == null) ? super.toString() : this.id;
    }

    @Override
    public boolean equals(Object o) {
        if(( o != null) && (o instanceof EntityInfo) ) {
            // Instances of any two subclasses match when their ids are equal. A null id matches
            // nothing.
            if (this.id != null) {
                return this.id.equals(((EntityInfo) o).id);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (this.id == null) ? super.hashCode() : this.id.hashCode();
    }
}
