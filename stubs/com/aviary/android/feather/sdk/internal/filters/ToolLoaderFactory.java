// Stand-in for the Aviary photo editor SDK (not served by any registry): the editor's tools.
package com.aviary.android.feather.sdk.internal.filters;

public final class ToolLoaderFactory {
	private ToolLoaderFactory() {
	}

	public enum Tools { STICKERS, CROP, DRAW }
}
