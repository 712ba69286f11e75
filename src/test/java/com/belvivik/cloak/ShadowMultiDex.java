/*
 * Robolectric shadow that turns MultiDex.install into a no-op, so an application that calls it
 * while starting can run in JVM tests.
 */
package com.belvivik.cloak;

import android.content.Context;
import android.support.multidex.MultiDex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** MultiDex.install can't extract dex files under Robolectric (the JVM's classes are all loaded already). */
@Implements(MultiDex.class)
public class ShadowMultiDex {
	@Implementation
	protected static void install(Context context) {
	}
}
