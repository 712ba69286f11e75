/*
 * Read-only view of a resource's owner, location, name, type and id, which ResourceAccessInfo
 * answers partly by delegation.
 */
package com.belvivik.ws.data;

public interface ResourceInfo
{
    public String getOwner();
    public String getOwnerId();
    public String getPath();
    public String getName();
    public String getResourceType();
    public String getResourceId();
}
