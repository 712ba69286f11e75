// Stand-in for the Box Android SDK (not served by any registry): a file or folder as the store lists it.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxItem extends BoxEntity {
	private final String name;
	private final Long size;
	private final Date modifiedAt;
	private final BoxUser owner;

	protected BoxItem(String type, String id, String name, Long size, Date modifiedAt, BoxUser owner) {
		super(type, id);
		this.name = name;
		this.size = size;
		this.modifiedAt = modifiedAt;
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public Long getSize() {
		return size;
	}

	/**
	 * Always null: the local store keeps no creation time.
	 */
	public Date getCreatedAt() {
		return null;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public BoxUser getOwnedBy() {
		return owner;
	}

	/**
	 * The owner: everything in the store was put there by the signed-in user.
	 */
	public BoxUser getCreatedBy() {
		return owner;
	}
}
