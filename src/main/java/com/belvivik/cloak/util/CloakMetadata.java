/*
 * Holds the fields stored as JSON in a METADATA block, mapped by Jackson through the annotated
 * property names.
 */
package com.belvivik.cloak.util;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CloakMetadata 
{
    @JsonProperty("id")
    public String id;

    @JsonProperty("creator")
    public String creator;

    @JsonProperty("created")
    public Long created;

    @JsonProperty("name")
    public String name;
}
