// Stand-in for the Box Android SDK (not served by any registry): a request on the local store, carried out by send().
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;

public abstract class BoxRequest<T> {
	public abstract T send() throws BoxException;
}
