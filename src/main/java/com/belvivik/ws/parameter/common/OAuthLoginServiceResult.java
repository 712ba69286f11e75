/*
 * Reuses the login Create result unchanged as the OAuth token login result.
 */
package com.belvivik.ws.parameter.common;

public class OAuthLoginServiceResult
{
    public static class TokenLogin extends LoginServiceResult.Create {}
}
