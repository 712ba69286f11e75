/*
 * Response shapes for the generic entity service, one per operation. Read returns a list of
 * entities and a total, Create returns the new id, and Update and Delete carry only the inherited
 * result fields.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class EntityServiceResult extends ServiceResult {
    
    public static class Read<T> extends EntityServiceResult {
        public Long total;
        public List<T> list;
    }

    public static class Create extends EntityServiceResult {
        public String id;
    }

    public static class Update extends EntityServiceResult {
    }

    public static class Delete extends EntityServiceResult {
    }

}
