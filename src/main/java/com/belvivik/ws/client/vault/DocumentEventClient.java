/*
 * Configures the generic EntityClient for document events under the name "documentEvent". The
 * anonymous TypeReference subclass keeps the full generic type
 * EntityServiceResult.Read<DocumentEventInfo>, which a plain Class object cannot carry past
 * erasure.
 */
package com.belvivik.ws.client.vault;

import com.belvivik.ws.client.common.EntityClient;
import com.belvivik.ws.criteria.DocumentEventCriteria;
import com.belvivik.ws.data.DocumentEventInfo;
import com.belvivik.ws.parameter.common.EntityServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.fasterxml.jackson.core.type.TypeReference;

public class DocumentEventClient extends EntityClient<DocumentEventInfo, DocumentEventCriteria> {

	public DocumentEventClient(ServiceProxyManager proxyManager) {
		super(proxyManager, "documentEvent", DocumentEventInfo.class, DocumentEventCriteria.class,
				new TypeReference<EntityServiceResult.Read<DocumentEventInfo>>() {});
	}
}
