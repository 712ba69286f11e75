/*
 * Result types that mirror the password request hierarchy: Reset and Verify extend Update. Only
 * Query carries data, a total count and a list of PasswordResetInfo entries.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.data.PasswordResetInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class PasswordServiceResult extends ServiceResult
{
    public static class Read extends PasswordServiceResult {}
    
    public static class Update extends PasswordServiceResult {}

    public static class Reset extends Update {}
    
    public static class Verify extends Update {}
    
    public static class Query extends Read
    {
        public Long total;
        public List<PasswordResetInfo> list;
    }
}
