/*
 * Unchecked exception whose message embeds the Uri's string form; a null uri throws
 * NullPointerException instead.
 */
package com.belvivik.ws.proxy.exception;

import android.net.Uri;

public class UnsupportedUriException extends RuntimeException{
    public UnsupportedUriException(Uri uri){
        super(String.format("Unsupported uri : %s , is not content or file",uri.toString()));
    }
}
