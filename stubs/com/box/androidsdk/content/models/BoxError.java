// Stand-in for the Box Android SDK (not served by any registry): the details of a refused request, such as the items whose name is in the way.
package com.box.androidsdk.content.models;

import java.util.ArrayList;

public class BoxError {

	public static class ErrorContext {
		private final ArrayList<BoxEntity> conflicts;

		ErrorContext(ArrayList<BoxEntity> conflicts) {
			this.conflicts = conflicts;
		}

		public ArrayList<BoxEntity> getConflicts() {
			return conflicts;
		}
	}

	private final ErrorContext contextInfo;

	public BoxError(ArrayList<BoxEntity> conflicts) {
		this.contextInfo = new ErrorContext(conflicts);
	}

	public ErrorContext getContextInfo() {
		return contextInfo;
	}
}
