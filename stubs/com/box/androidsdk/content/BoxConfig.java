// Stand-in for the Box Android SDK (not served by any registry): the app's Box settings, which the local store has no use for.
package com.box.androidsdk.content;

public class BoxConfig {
	public static String CLIENT_ID;
	public static String CLIENT_SECRET;
	public static String REDIRECT_URL;
	public static boolean IS_LOG_ENABLED;
	public static boolean ALLOW_SSL_ERROR;
}
