/*
 * Turns a numeric status code into a user-facing message, picking a string resource for codes it
 * knows and otherwise building a fallback from a default message and StatusCode.toString.
 */
package com.belvivik.ui.util;

import android.content.Context;

import com.belvivik.ui.R;
import com.belvivik.util.StatusCode;
import com.belvivik.ws.proxy.ServiceProxyManager;

public class StatusMessageHelper {
	public static String getMessage(Context ctx, int stat, int defaulgMsgId) {
		// This overload resolves the default resource id through ctx, so it needs a non-null
		// context.
		return getMessage(ctx, stat, ctx.getString(defaulgMsgId));
	}

	public static String getMessage(Context ctx, int stat, String defaultMsg) {

		String msg;

		// Without a context no resources can be loaded, so the message is just
		// StatusCode.toString(stat) and the default is ignored.
		if (ctx == null) {
			msg = StatusCode.toString(stat);
		} else {
			msg = null;

			switch (stat) {
				case 1025:
					msg = ctx.getString(R.string.error_account_closed);
					break;//Account closed.
				case 1026:
					msg = ctx.getString(R.string.error_account_locked);
					break;//Account locked.
				case 1003:
					// For this code the wording depends on the current service mode: one string
					// for CMP, one for OAUTH, and a third for any other mode.
					ServiceProxyManager.ServiceMode mode = ServiceProxyManager.getServiceMode();
                    if(mode==ServiceProxyManager.ServiceMode.CMP)
                        msg = ctx.getString(R.string.err_invalid_token);
					else if(mode==ServiceProxyManager.ServiceMode.OAUTH)
						msg = ctx.getString(R.string.err_invalid_oauth_login);
                    else
					    msg = ctx.getString(R.string.error_invalid_login);
					break;//Invalid login.

				case 1401:
					msg = ctx.getString(R.string.err_invalid_cmp_request);
					break;
				case 1413:
					msg = ctx.getString(R.string.err_non_exist_pnr);
					break;
				case 1402:
					msg=ctx.getString(R.string.err_invalid_system_id);
					break;
				case 1403:
					msg=ctx.getString(R.string.err_invalid_system_type);
					break;
				case 1404:
					msg=ctx.getString(R.string.err_cmp_token_expired);
					break;
				case 2014:
					msg=ctx.getString(R.string.err_invalid_user_id);
					break;
				// These four codes share one message.
				case 1405:
				case 1406:
				case 1407:
				case 1408:
					msg=ctx.getString(R.string.err_rfc_errors);
					break;
				case 4:
					msg = ctx.getString(R.string.err_version);
					break;
				case 1023:
					msg = ctx.getString(R.string.error_invalid_email);
					break;
				case 100004:
					msg = ctx.getString(R.string.error_connect_failed);
					break;
			}

			// Unknown codes leave msg null. With a default such as "Failed " and code 9999 the
			// result is "Failed " followed by StatusCode.toString(9999), with no separator added;
			// with no default it is the generic error string, a colon and the code text.
			if (msg == null || msg.isEmpty()) {
				if(defaultMsg !=null)
					msg = defaultMsg + StatusCode.toString(stat);
				else
					msg = ctx.getString(R.string.error) + ": " + StatusCode.toString(stat);
			}
		}

		return msg;
	}
}
