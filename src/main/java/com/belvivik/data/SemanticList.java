package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;

@SuppressWarnings("serial")
public class SemanticList extends ObjectList<String> {

    /**
     * The no-arg form leaves id unset; type is always SEMANTIC_LIST.
     */
    public SemanticList() {
        type = DataObjectType.SEMANTIC_LIST;
    }
    public SemanticList(String id) {
        this.id = id;
        type = DataObjectType.SEMANTIC_LIST;
    }
}
