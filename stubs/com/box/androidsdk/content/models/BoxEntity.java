// Stand-in for the Box Android SDK (not served by any registry): anything with a Box id and type.
package com.box.androidsdk.content.models;

public class BoxEntity {
	private final String type;
	private final String id;

	protected BoxEntity(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * "file" or "folder".
	 */
	public String getType() {
		return type;
	}
}
