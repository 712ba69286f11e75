/*
 * Client for endpoints: getCount and list query, and revoke deletes a batch of endpoint IDs.
 * create and update each come in a plain form that builds the request from an EndpointInfo and a
 * validating form that checks the info locally first and returns an integer code. Codes follow the
 * inherited status field, with 100002 for missing input and 10000 for validation errors.
 */
package com.belvivik.ws.client.common;

import com.belvivik.validator.Validator;
import com.belvivik.ws.criteria.EndpointCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.EndpointInfo;
import com.belvivik.ws.parameter.common.EndpointServiceRequest;
import com.belvivik.ws.parameter.common.EndpointServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class EndpointClient extends AuthenticatedServiceClient implements
    Queriable<EndpointInfo, EndpointCriteria> {

  public EndpointClient(ServiceProxyManager serviceProxyManager) {
    super(serviceProxyManager);
  }

  @Override
  public Long getCount(EndpointCriteria criteria) {
    Long count = null;

    if (criteria == null) {
      status = 100002;
    } else {
      Integer limit = criteria.getLimit();
      Integer offset = criteria.getOffset();

      criteria.setOffset(0);
      criteria.setLimit(0);

      EndpointServiceRequest.Query request = new EndpointServiceRequest.Query();
      request.setCriteria(criteria);

      EndpointServiceResult.Query result = this.getResult(request, EndpointServiceResult.Query.class);

      criteria.setOffset(offset);
      criteria.setLimit(limit);

      if (result != null) {
        count = result.total;
      }
    }

    return count;
  }

  @Override
  public List<EndpointInfo> list(EndpointCriteria criteria) {
    List<EndpointInfo> list = null;

    if (criteria == null) {
      status = 100002;
    } else {
      EndpointServiceRequest.Query request = new EndpointServiceRequest.Query();
      request.setCriteria(criteria);

      EndpointServiceResult.Query result = this.getResult(request, EndpointServiceResult.Query.class);
      // Returns null if the result has no list; otherwise merge() runs first.
      if ((result != null) && (result.list != null)) {
        result.merge();
        list = result.list;
      }
    }

    return list;
  }
  
  /**
   * Starts from 100002, which stays the answer for null info or a null validator result. Non-empty
   * errors are appended to validatorErrors, which must then be non-null, and give 10000 without a
   * request. An empty error list sends the info through create(info) and returns the status that
   * call leaves.
   */
  public int create(EndpointInfo info, List<Integer> validatorErrors) {
    int resultCode = 100002;

    if (info != null) {
      Validator validator = new Validator();

      List<Integer> errors = validator.check(info);

      if (errors != null) {
        if (errors.size() > 0) {
          validatorErrors.addAll(errors);
          resultCode = 10000;
        } else {
          this.create(info);
          resultCode = this.status;
        }
      }
    }

    return resultCode;
  }

  public int create(EndpointInfo info) {
    if (info == null) {
      status = 100002;
    } else {
      EndpointServiceRequest.Create request = new EndpointServiceRequest.Create();
      request.setAssetTag(info.getAssetTag());
      request.setCircle(info.getCircleId());
      request.setDescription(info.getDescription());
      // A missing expiry or valid-from date is sent as 0, otherwise as its getTime() value.
      request.setExpiry(info.getExpiry() == null ? 0 : info.getExpiry().getTime());
      request.setKey(info.getEndpointKey());
      request.setType(info.getEndpointType());
      request.setValidFrom(info.getValidFrom() == null ? 0 : info.getValidFrom().getTime());

      EndpointServiceResult.Create result = this.getResult(request, EndpointServiceResult.Create.class);

      // On status 0 the new endpoint ID and the status chosen by the service are copied into the
      // passed info.
      if ((result != null) && (result.status == 0)) {
        info.setId(result.id);
        info.setStatus(result.epstatus);
      }
    }

    // Returns the inherited status field, so the code reflects the last request, or 100002 for
    // null info.
    return status;
  }
  
  /**
   * Same rules as the validating create, but the boolean from update(info) is dropped and the
   * client's status afterwards becomes the result code.
   */
  public int update(EndpointInfo info, List<Integer> validatorErrors) {
    int resultCode = 100002;

    if (info != null) {
      Validator validator = new Validator();

      List<Integer> errors = validator.check(info);

      if (errors != null) {
        if (errors.size() > 0) {
          validatorErrors.addAll(errors);
          resultCode = 10000;
        } else {
          this.update(info);
          resultCode = this.status;
        }
      }
    }

    return resultCode;
  }
  
  public boolean update(EndpointInfo info) {
    boolean success = false;

    if (info == null) {
      status = 100002;
    } else {
      EndpointServiceRequest.Update request = new EndpointServiceRequest.Update();
      request.setId(info.getId());
      request.setAssetTag(info.getAssetTag());
      request.setCircle(info.getCircleId());
      request.setDescription(info.getDescription());
      request.setExpiry(info.getExpiry() == null ? 0 : info.getExpiry().getTime());
      request.setKey(info.getEndpointKey());
      request.setType(info.getEndpointType());
      request.setValidFrom(info.getValidFrom() == null ? 0 : info.getValidFrom().getTime());
      // Unlike create, update also sends the ID and the endpoint status held in the info.
      request.setStatus(info.getStatus());

      EndpointServiceResult.Update result = this.getResult(request, EndpointServiceResult.Update.class);

      if (result != null) {
        success = result.status == 0;
      }
    }

    return success;
  }
  
  /**
   * Sends all IDs in one Delete request. On status 0 any per-item results are appended to the
   * caller's results list and 0 is returned; a non-zero result status is returned as is.
   */
  public int revoke(List<String> list, List<Integer> results) {
    int resultCode;

    if (list == null || list.isEmpty()) {
      status = 100002;
      resultCode = status;
    } else {
      EndpointServiceRequest.Delete request = new EndpointServiceRequest.Delete();
      request.setList(list);

      EndpointServiceResult.Delete result = this.getResult(request, EndpointServiceResult.Delete.class);

      if (result != null && result.status == 0) {
        if (result.results != null) {
          results.addAll(result.results);
        }
        resultCode = 0;
      } else {
        // no result: report the client's last status
        resultCode = (result != null) ? result.status : status;
      }
    }

    return resultCode;
  }

}
