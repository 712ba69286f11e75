/*
 * Generic client for entity records on a service that routes by entity name: every request carries
 * entityName. The Read, Create and Update request types are built with the criteria or data class
 * so they can be serialized. Subclasses such as CompanyClient only fix the name, classes and read
 * type reference. Failure comes back as null or false, with status 100002 for missing arguments.
 */
package com.belvivik.ws.client.common;

import com.belvivik.data.IdObject;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.criteria.ListCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.parameter.common.EntityServiceRequest;
import com.belvivik.ws.parameter.common.EntityServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class EntityClient<T extends IdObject, C extends ListCriteria> extends AuthenticatedServiceClient
		implements Queriable<T, C> {

	/**
	 * Sent with every request to select which kind of entity the service works on.
	 */
	protected String entityName;
	protected Class<T> dataType;
	protected Class<C> criteriaType;
	/**
	 * Keeps the full generic type of the read result, which a plain Class cannot express, so
	 * getResult can deserialize list entries as T.
	 */
	protected TypeReference<EntityServiceResult.Read<T>> readTypeRef;

	public EntityClient(ServiceProxyManager serviceProxyManager, String entityName, Class<T> dataType, Class<C> criteriaType,
	    TypeReference<EntityServiceResult.Read<T>> readTypeRef) {
		super(serviceProxyManager);
		this.entityName = entityName;
		this.dataType = dataType;
		this.criteriaType = criteriaType;
		this.readTypeRef = readTypeRef;
	}

	@Override
	public Long getCount(C criteria) {
		Long count = null;

		if (criteria == null) {
			logger.warn("Criteria cannot be null");
			status = 100002;
		} else {
			// The caller's paging is saved, zeroed for the count request, and restored afterwards
			// so the same criteria can be reused.
			Integer offset = criteria.getOffset();
			Integer limit = criteria.getLimit();

			criteria.setOffset(0);
			criteria.setLimit(0);

			EntityServiceRequest.Read<C> request = new EntityServiceRequest.Read<C>(criteriaType);
			request.setEntityName(entityName);
			request.setCriteria(criteria);

			EntityServiceResult.Read<T> result = this.getResult(request, readTypeRef);

			criteria.setOffset(offset);
			criteria.setLimit(limit);

			if (result != null) {
				count = result.total;
			}
		}

		return count;
	}

	/**
	 * Queries the list of entities matching the passed criteria.
	 *
	 * @param criteria
	 *          search criteria
	 * @return list of matching entities
	 */
	@Override
	public List<T> list(C criteria) {
		List<T> list = null;

		if (criteria == null) {
			logger.warn("Criteria cannot be null");
			status = 100002;
		} else {
			EntityServiceRequest.Read<C> request = new EntityServiceRequest.Read<C>(criteriaType);
			request.setEntityName(entityName);
			request.setCriteria(criteria);

			EntityServiceResult.Read<T> result = this.getResult(request, readTypeRef);

			// No merge step runs here; the result's list is returned as is.
			if (result != null) {
				list = result.list;
			}
		}

		return list;
	}

	public String create(T info) {
		String id = null;

		if (info == null) {
			logger.warn("Data info cannot be null.");
			status = 100002;
		} else {
			EntityServiceRequest.Create<T> request = new EntityServiceRequest.Create<T>(dataType);
			request.setEntityName(entityName);
			request.setInfo(info);

			EntityServiceResult.Create result = this.getResult(request, EntityServiceResult.Create.class);

			if (result != null) {
				// The service's new ID is stored in the passed info and also returned.
				info.setId(result.id);
				id = result.id;
			}
		}

		return id;
	}

	public boolean update(String id, T info) {
		boolean success = false;

		// Both an ID and info are required; the ID travels separately from the info in the
		// request.
		if (StringUtil.isNullOrEmpty(id) || (info == null)) {
			logger.warn("Data ID/info cannot be null.");
			status = 100002;
		} else {
			EntityServiceRequest.Update<T> request = new EntityServiceRequest.Update<T>(dataType);
			request.setEntityName(entityName);
			request.setId(id);
			request.setInfo(info);

			EntityServiceResult.Update result = this.getResult(request, EntityServiceResult.Update.class);

			if ((result != null) && (result.status == 0)) {
				success = true;
			}
		}

		return success;
	}

	public boolean delete(String id) {
		boolean success = false;

		if (StringUtil.isNullOrEmpty(id)) {
			logger.warn("Data ID cannot be null.");
			status = 100002;
		} else {
			EntityServiceRequest.Delete request = new EntityServiceRequest.Delete();
			request.setEntityName(entityName);
			request.setId(id);

			EntityServiceResult.Delete result = this.getResult(request, EntityServiceResult.Delete.class);

			if ((result != null) && (result.status == 0)) {
				success = true;
			}
		}

		return success;
	}

}
