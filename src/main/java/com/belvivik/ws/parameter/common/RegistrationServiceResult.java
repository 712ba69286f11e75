/*
 * Registration result whose only added field, userExists, is a boolean flag.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.parameter.ServiceResult;

public class RegistrationServiceResult extends ServiceResult
{
    public boolean userExists;
}
