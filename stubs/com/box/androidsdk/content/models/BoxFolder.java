// Stand-in for the Box Android SDK (not served by any registry): a stored folder; "0" is the root.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxFolder extends BoxItem {
	public BoxFolder(String id, String name, Date modifiedAt, BoxUser owner) {
		super("folder", id, name, null, modifiedAt, owner);
	}

	public static BoxFolder createFromId(String id) {
		return new BoxFolder(id, null, null, null);
	}
}
