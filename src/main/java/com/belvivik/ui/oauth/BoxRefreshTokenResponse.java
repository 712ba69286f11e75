/*
 * Plain holder for a token response: access and refresh tokens, restrictions, type, lifetime.
 */
package com.belvivik.ui.oauth;

import java.util.List;

public class BoxRefreshTokenResponse {

    public String access_token;
    public String refresh_token;
    public List<String> restricted_to;
    public String token_type;
    public Long expires_in;

}
