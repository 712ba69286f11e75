/*
 * Client for circle records: getCount and list run Read requests, create and update can validate
 * locally before sending, and delete removes by ID. Failure comes back as null or false, with the
 * inherited status field holding the code, 100002 for missing arguments.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.StringUtil;
import com.belvivik.validator.Validator;
import com.belvivik.ws.criteria.CircleCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.parameter.common.CircleServiceRequest;
import com.belvivik.ws.parameter.common.CircleServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class CircleClient extends AuthenticatedServiceClient implements Queriable<CircleInfo, CircleCriteria> {

  public CircleClient(ServiceProxyManager serviceProxyManager) {
    super(serviceProxyManager);
  }

  @Override
  public Long getCount(CircleCriteria c) {
    Long count = null;

    if (c == null) {
      status = 100002;
    } else {
      Integer offset = c.getOffset();
      Integer limit = c.getLimit();

      c.setOffset(0);
      c.setLimit(0);

      CircleServiceRequest.Read request = new CircleServiceRequest.Read();
      request.setCriteria(c);

      CircleServiceResult.Read result = this.getResult(request, CircleServiceResult.Read.class);

      c.setOffset(offset);
      c.setLimit(limit);

      if (result != null) {
        count = result.total;
      }
    }

    return count;
  }

  @Override
  public List<CircleInfo> list(CircleCriteria c) {
    List<CircleInfo> list = null;

    if (c == null) {
      status = 100002;
    } else {
      CircleServiceRequest.Read request = new CircleServiceRequest.Read();
      request.setCriteria(c);

      CircleServiceResult.Read result = this.getResult(request, CircleServiceResult.Read.class);

      // A result with a null list is treated like no result, and merge() runs before the list is
      // returned.
      if ((result != null) && (result.list != null)) {
        result.merge();
        list = result.list;
      }
    }

    return list;
  }

  public String create(CircleInfo info) {
    return create(info, null);
  }

  /**
   * Validation runs only when the caller passes a list to collect errors; the one-argument
   * overload passes null and skips it. A null from Validator.check sets status 100002, and any
   * errors are appended to the caller's list with status 10000. In both cases no request is sent
   * and null is returned.
   */
  public String create(CircleInfo info, List<Integer> validationErrors) {
    String circleId = null;

    if (info == null) {
      status = 100002;
    } else {
      if (validationErrors != null) {
        Validator validator = new Validator();

        List<Integer> errors = validator.check(info);

        if (errors == null) {
          status = 100002;
          return circleId;
        } else {
          if (errors.size() > 0) {
            validationErrors.addAll(errors);
            status = 10000;
            return circleId;
          }
        }
      }

      CircleServiceRequest.Create request = new CircleServiceRequest.Create();
      request.setInfo(info);

      CircleServiceResult.Create result = this.getResult(request, CircleServiceResult.Create.class);

      if (result != null) {
        // The ID assigned by the service is written into the passed info as well as returned.
        info.setId(result.circleId);
        circleId = result.circleId;
      }
    }

    return circleId;
  }

  public boolean update(CircleInfo info) {
    return update(info, null);
  }

  /**
   * Same local validation rules as create; success requires a result with status 0.
   */
  public boolean update(CircleInfo info, List<Integer> validationErrors) {
    boolean success = false;

    if (info == null) {
      status = 100002;
    } else {
      if (validationErrors != null) {
        Validator validator = new Validator();

        List<Integer> errors = validator.check(info);

        if (errors == null) {
          status = 100002;
          return success;
        } else {
          if (errors.size() > 0) {
            validationErrors.addAll(errors);
            status = 10000;
            return success;
          }
        }
      }

      CircleServiceRequest.Update request = new CircleServiceRequest.Update();
      request.setInfo(info);

      CircleServiceResult.Update result = this.getResult(request, CircleServiceResult.Update.class);

      success = (result != null) && (result.status == 0);
    }

    return success;
  }

  public boolean delete(String circleId) {
    boolean success = false;

    // A null or empty ID is rejected before any request is made.
    if (StringUtil.isNullOrEmpty(circleId)) {
      status = 100002;
    } else {
      CircleServiceRequest.Delete request = new CircleServiceRequest.Delete();
      request.setCircleId(circleId);

      CircleServiceResult.Delete result = this.getResult(request, CircleServiceResult.Delete.class);

      if ((result != null) && (result.status == 0)) {
        success = true;
      }
    }

    return success;
  }

}
