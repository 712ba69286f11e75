// Stand-in for the Adobe Creative SDK foundation (not served by any registry): there is nothing to set up.
package com.adobe.creativesdk.foundation;

import android.content.Context;

public final class AdobeCSDKFoundation {
	private AdobeCSDKFoundation() {
	}

	public static void initializeCSDKFoundation(Context context) {
	}
}
