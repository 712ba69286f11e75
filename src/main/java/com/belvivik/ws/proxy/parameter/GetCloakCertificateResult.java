/*
 * Result holder pairing two Certificate values, a main one and a public one, on top of the request
 * id and status handling inherited from ServiceProxyResult.
 */
package com.belvivik.ws.proxy.parameter;

import com.belvivik.security.Certificate;

public class GetCloakCertificateResult extends ServiceProxyResult {
  private Certificate certificate;
  private Certificate publicCertificate;

  public Certificate getCertificate() {
    return certificate;
  }

  public void setCertificate(Certificate certificate) {
    this.certificate = certificate;
  }

  public Certificate getPublicCertificate() {
    return publicCertificate;
  }

  public void setPublicCertificate(Certificate publicCertificate) {
    this.publicCertificate = publicCertificate;
  }
}
