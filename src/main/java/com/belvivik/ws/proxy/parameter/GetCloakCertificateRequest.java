/*
 * A plain holder of two request values. publicKeyOnly is a Boolean, so it can be left null, which
 * is different from false.
 */
package com.belvivik.ws.proxy.parameter;

/**
 * Asks for the cloak certificate of a user, or only its public part.
 */
public class GetCloakCertificateRequest extends ServiceProxyRequest {
  private String user;
  private Boolean publicKeyOnly;

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public Boolean getPublicKeyOnly() {
    return publicKeyOnly;
  }

  public void setPublicKeyOnly(Boolean publicKeyOnly) {
    this.publicKeyOnly = publicKeyOnly;
  }
}
