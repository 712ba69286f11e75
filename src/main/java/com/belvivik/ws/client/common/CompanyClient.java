/*
 * Binds the generic EntityClient to company records, using the entity name "company" and a type
 * reference so read results deserialize as lists of CompanyInfo.
 */
package com.belvivik.ws.client.common;

import com.belvivik.ws.criteria.CompanyCriteria;
import com.belvivik.ws.data.CompanyInfo;
import com.belvivik.ws.parameter.common.EntityServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.fasterxml.jackson.core.type.TypeReference;

public class CompanyClient extends EntityClient<CompanyInfo, CompanyCriteria> {

	public CompanyClient(ServiceProxyManager serviceProxyManager) {
		super(serviceProxyManager, "company",
				CompanyInfo.class, CompanyCriteria.class,
				new TypeReference<EntityServiceResult.Read<CompanyInfo>>() {
				});
	}

}
