/*
 * Holds a set of access permissions as bit flags in one int, built from ints, numeric strings or
 * comma-separated names and turned back into names for display. JSON serialization writes only the
 * raw int through getRights, while the derived boolean and string getters are excluded. The set
 * and clear methods, union, intersection and inclusion tests all work on that single int field.
 */
package com.belvivik.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedList;
import java.util.List;

@JsonIgnoreProperties({"readable", "writable", "downloadable",
	"sharable", "lockable", "removable", "rightsStrings"})
public class AccessRights {

	public static final int NONE		= 0x0000;
	public static final int READ		= 0x0001;
	public static final int WRITE		= 0x0002;
	public static final int DOWNLOAD	= 0x0004;
	public static final int SHARE		= 0x0008;
	public static final int LOCK		= 0x0010;
	public static final int REMOVE		= 0x0020;
	
	// Sets all sixteen low bits, including bits with no named right, so it covers every defined
	// right.
	public static final int FULL		= 0xFFFF;
	
	public static final int[] ALL_RIGHTS = new int[]{
		READ, WRITE, DOWNLOAD, SHARE, LOCK, REMOVE
	};
	
	private int rights = NONE;
	
	public AccessRights() {}
	
	// A single int argument binds here rather than to the varargs form; the value is stored
	// without checking.
	public AccessRights(int r) {
		this.rights = r;
	}
	
	// ORs all given flags; a null or empty array leaves NONE.
	public AccessRights(int... r) {
		if (r != null && r.length != 0) {
			for (int i = 0; i < r.length; i++) {
				this.rights |= r[i];
			}
		}
	}
	
	// Any unparsable or null input falls back to NONE.
	public AccessRights(String r) {
		try {
			this.rights = Integer.parseInt(r);
		} catch (Exception e) {
			this.rights = AccessRights.NONE;
		}
	}
	
	// Parses each string and ORs the values; one bad entry discards everything, so ("1","x") gives
	// NONE, not READ.
	public AccessRights(String... r) {
		if (r != null && r.length != 0) {
			int i = 0;
			try {
				for (i = 0; i < r.length; i++) {
					this.rights |= Integer.parseInt(r[i]);
				}
			} catch (Exception e) {
				this.rights = AccessRights.NONE;
			}
		}
	}
	
	@JsonValue
	public int getRights() {
		return rights;
	}

	public void setRights(int rights) {
		this.rights = rights;
	}

	public boolean isReadable() {
		return (rights & READ) != 0;
	}

	public boolean isWritable() {
		return (rights & WRITE) != 0;
	}

	public boolean isDownloadable() {
		return (rights & DOWNLOAD) != 0;
	}

	public boolean isSharable() {
		return (rights & SHARE) != 0;
	}

	public boolean isLockable() {
		return (rights & LOCK) != 0;
	}

	public boolean isRemovable() {
		return (rights & REMOVE) != 0;
	}
	
	public boolean isNone() {
		return rights == NONE;
	}

	public void setReadable() {
		this.rights |= READ;
	}

	public void setWritable() {
		this.rights |= WRITE;
	}

	public void setDownloadable() {
		this.rights |= DOWNLOAD;
	}

	public void setSharable() {
		this.rights |= SHARE;
	}

	public void setLockable() {
		this.rights |= LOCK;
	}

	public void setRemovable() {
		this.rights |= REMOVE;
	}

	public void clearReadable() {
		this.rights &= (~READ);
	}

	public void clearWritable() {
		this.rights &= (~WRITE);
	}

	public void clearDownloadable() {
		this.rights &= (~DOWNLOAD);
	}

	public void clearSharable() {
		this.rights &= (~SHARE);
	}

	public void clearLockable() {
		this.rights &= (~LOCK);
	}

	public void clearRemovable() {
		this.rights &= (~REMOVE);
	}

	public void unionWith(AccessRights r) {
		this.rights |= r.getRights();
	}
	
	public void intersectWith(AccessRights r) {
		this.rights &= r.getRights();
	}

	// True when r adds no bits that this set lacks, e.g. READ|WRITE (3) includes READ (1) because
	// 3|1 == 3.
	public boolean includes(AccessRights r) {
		return (this.rights | r.getRights()) == this.rights;
	}
	
	// Mirror of includes: true when every bit here is also in r.
	public boolean includedBy(AccessRights r) {
		return (this.rights | r.getRights()) == r.getRights();
	}
	
	public static AccessRights none() {
		return new AccessRights(AccessRights.NONE);
	}
	
	public static AccessRights read() {
		return new AccessRights(AccessRights.READ);
	}
	
	public static AccessRights write() {
		return new AccessRights(AccessRights.WRITE);
	}
	
	public static AccessRights download() {
		return new AccessRights(AccessRights.DOWNLOAD);
	}
	
	public static AccessRights lock() {
		return new AccessRights(AccessRights.LOCK);
	}
	
	public static AccessRights remove() {
		return new AccessRights(AccessRights.REMOVE);
	}
	
	public static AccessRights readAndWrite() {
		return new AccessRights(AccessRights.READ, AccessRights.WRITE);
	}
	
	public static AccessRights full() {
		return new AccessRights(AccessRights.FULL);
	}
	
	// Splits on commas and matches names exactly and case-sensitively with no trimming, so "READ,
	// WRITE" yields READ only because " WRITE" matches nothing. Unknown names are skipped, and
	// FULL returns at once whatever the other names are.
	public static AccessRights fromString(String rights) {
		if (rights == null) {
			return AccessRights.none();
		}
		
		int r = AccessRights.NONE;
		String[] split = rights.split(",");
		for (String s : split) {
			if (s.equals("READ")) {
				r |= READ;
			} else if (s.equals("WRITE")) {
				r |= WRITE;
			} else if (s.equals("DOWNLOAD")) {
				r |= DOWNLOAD;
			} else if (s.equals("SHARE")) {
				r |= SHARE;
			} else if (s.equals("LOCK")) {
				r |= LOCK;
			} else if (s.equals("REMOVE")) {
				r |= REMOVE;
			} else if (s.equals("FULL")) {
				return AccessRights.full();
			}
		}

		return new AccessRights(r);
	}
	
	// Lists only the six named rights in fixed order; other bits, such as those set by FULL, are
	// not reported.
	public List<String> getRightsStrings() {
		List<String> list = new LinkedList<String>();
		
		if (this.isReadable()) {
			list.add("READ");
		}
		
		if (this.isWritable()) {
			list.add("WRITE");
		}
		
		if (this.isDownloadable()) {
			list.add("DOWNLOAD");
		}
		
		if (this.isSharable()) {
			list.add("SHARE");
		}
		
		if (this.isLockable()) {
			list.add("LOCK");
		}
		
		if (this.isRemovable()) {
			list.add("REMOVE");
		}
		
		return list;
	}
	
	@Override
	public String toString() {
		List<String> list = getRightsStrings();
		
		// A set with no named bit prints "NONE"; otherwise names are joined with commas, e.g. 5
		// gives "READ,DOWNLOAD".
		if (list.size() == 0) {
			return "NONE";
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (String r : list) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(r);
		}
		
		String s = sb.toString();
		return s;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj.getClass() == AccessRights.class) {
			return (this.rights == ((AccessRights) obj).getRights());
		} else if (obj.getClass() == Integer.class) {
			return (this.rights == ((Integer) obj));
		}
		return false;
	}
}
