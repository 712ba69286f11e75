// Stand-in for the Box Android SDK (not served by any registry): a stored file.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxFile extends BoxItem {
	public BoxFile(String id, String name, Long size, Date modifiedAt, BoxUser owner) {
		super("file", id, name, size, modifiedAt, owner);
	}

	public static BoxFile createFromId(String id) {
		return new BoxFile(id, null, null, null, null);
	}
}
