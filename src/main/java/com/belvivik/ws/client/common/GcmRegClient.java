/*
 * Registers and unregisters a registration ID under a category with the service. Both methods need
 * a non-empty category and regId; otherwise they record 100002 through setLastStatus and return
 * false without sending anything.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.parameter.common.GcmRegServiceRequest;
import com.belvivik.ws.parameter.common.GcmRegServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

public class GcmRegClient extends AuthenticatedServiceClient {

  public GcmRegClient(ServiceProxyManager serviceProxyManager) {
    super(serviceProxyManager);
  }

  public boolean register(String category, String regId) {
    boolean success = false;

    if (StringUtil.isNullOrEmpty(category) || StringUtil.isNullOrEmpty(regId)) {
      logger.warn("Category and regId cannot be empty.");
      setLastStatus(100002);
    } else {
      GcmRegServiceRequest.Register request = new GcmRegServiceRequest.Register();
      request.setCategory(category);
      request.setRegId(regId);

      GcmRegServiceResult.Register result = getResult(request,
          GcmRegServiceResult.Register.class);

      // True only when a result came back with status 0; a null result also gives false.
      if ((result != null) && (result.status == 0)) {
        success = true;
      }
    }

    return success;
  }

  public boolean unregister(String category, String regId) {
    boolean success = false;

    if (StringUtil.isNullOrEmpty(category) || StringUtil.isNullOrEmpty(regId)) {
      logger.warn("Category and regId cannot be empty.");
      setLastStatus(100002);
    } else {
      GcmRegServiceRequest.Unregister request = new GcmRegServiceRequest.Unregister();
      request.setCategory(category);
      request.setRegId(regId);

      GcmRegServiceResult.Unregister result = getResult(request,
          GcmRegServiceResult.Unregister.class);

      // Unregister mirrors register, using its own request and result types.
      if ((result != null) && (result.status == 0)) {
        success = true;
      }
    }

    return success;
  }

}
