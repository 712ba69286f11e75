/*
 * Subclass of EventInfo that adds no fields or methods, giving user events their own type.
 */
package com.belvivik.ws.data;

public class UserEventInfo extends EventInfo
{
}
