/*
 * Cursor loader over the sent or received message URI for a user, with rows filtered to userName
 * equal to that user.
 */
package com.belvivik.cloak.ui;

import android.content.Context;
import android.support.v4.content.CursorLoader;

import com.belvivik.db.tables.DbMessageInfo;

public class MessageLoader extends CursorLoader {

	public MessageLoader(Context context, boolean sent, String user) {
		super(context,
			  (sent) ? DbMessageInfo.getSentUri(context, user) : DbMessageInfo.getReceivedUri(context, user),
			  null,
			  "userName = ?",
			  new String[]{user},
			  null);
	}

}
