/*
 * Empty response types for the two verification requests, adding no fields to ServiceResult.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.parameter.ServiceResult;

public class VerificationServiceResult extends ServiceResult
{
  public static class Request extends VerificationServiceResult {}
  public static class Check extends VerificationServiceResult {}
}
