package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;

@SuppressWarnings("serial")
public class KeywordList extends ObjectList<String> {

    /**
     * The no-arg form leaves id unset; type is always KEYWORD_LIST.
     */
    public KeywordList() {
        type = DataObjectType.KEYWORD_LIST;
    }
    public KeywordList(String id) {
        this.id = id;
        type = DataObjectType.KEYWORD_LIST;
    }
}
