/*
 * Holds a gateway code, system ID, user ID and token bytes, and maps each field through Jackson to
 * a one-letter JSON key (c, s, u, t). Each getter and its setter carry the same key, so an encoded
 * object decodes back into the same fields.
 */
package com.belvivik.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CmpTokenWrapper {
  private String gatewayCode;
  private String systemId;
  private String userId;
  /**
   * Jackson writes a byte array as a Base64 string in JSON.
   */
  private byte[] token;

  @JsonProperty("c")
  public String getGatewayCode() {
    return gatewayCode;
  }

  @JsonProperty("c")
  public void setGatewayCode(String gatewayCode) {
    this.gatewayCode = gatewayCode;
  }

  @JsonProperty("s")
  public String getSystemId() {
    return systemId;
  }

  @JsonProperty("s")
  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

  @JsonProperty("u")
  public String getUserId() {
    return userId;
  }

  @JsonProperty("u")
  public void setUserId(String userId) {
    this.userId = userId;
  }

  @JsonProperty("t")
  public byte[] getToken() {
    return token;
  }

  @JsonProperty("t")
  public void setToken(byte[] token) {
    this.token = token;
  }
}
