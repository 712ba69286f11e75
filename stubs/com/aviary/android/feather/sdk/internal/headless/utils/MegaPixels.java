// Stand-in for the Aviary photo editor SDK (not served by any registry): output sizes; Mp0 keeps the input's size.
package com.aviary.android.feather.sdk.internal.headless.utils;

public enum MegaPixels { Mp0 }
