/*
 * Document event data added to EventInfo as public fields; unknown JSON properties are skipped
 * when reading.
 */
package com.belvivik.ws.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties( ignoreUnknown = true )
public class DocumentEventInfo extends EventInfo {
	public String documentId;
	public String ownerId;
	public String ownerUsername;
	public String documentPath;
	public String documentName;
	public String documentVersion;
	public String documentFormat;
}
