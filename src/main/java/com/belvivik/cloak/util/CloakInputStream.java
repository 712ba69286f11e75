/*
 * Redeclares reset and skip as abstract, so every subclass must supply them for block
 * repositioning.
 */
package com.belvivik.cloak.util;

import java.io.IOException;
import java.io.InputStream;

public abstract class CloakInputStream extends InputStream
{
    public abstract void reset() throws IOException;

    public abstract long skip(long bytes) throws IOException;
}
