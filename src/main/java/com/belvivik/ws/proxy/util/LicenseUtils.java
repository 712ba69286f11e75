/*
 * Stores licenses in the local vault content provider and creates new document licenses through
 * the CryptoEngine; create produces a License that store can then save per user and item.
 */
package com.belvivik.ws.proxy.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belvivik.db.VaultProvider;
import com.belvivik.security.AccessRights;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.License;
import com.belvivik.security.LicenseCommand;
import com.belvivik.security.SecurityAction;
import com.belvivik.util.JsonUtil;

import java.util.Date;

public class LicenseUtils {
	
	public static boolean store(Context c, String user, String itemId, License l){
		boolean status = false;
		// A null context or license, or an empty user or item id, skips the insert and returns
		// false; otherwise success means the resolver returned a row Uri. The row uses the
		// license's recipient as its certificate id and holds the whole license as JSON.
		if((c != null) && (!TextUtils.isEmpty(user)) && (!TextUtils.isEmpty(itemId)) && (l != null)){
			ContentResolver cr = c.getContentResolver();

			ContentValues cv = new ContentValues();
			cv.put("col_user", user);
			cv.put("col_cert_id", l.getRecipient());
			cv.put("col_item_id", itemId);
			cv.put("col_license", JsonUtil.toJsonString(l));

			Uri row = cr.insert(VaultProvider.Tables.License.URI, cv);
			status = row != null;
		}
		return status;
	}
	
	public static License create(Certificate docCert, String itemId, 
			Certificate recipientCert, Certificate creatorCert, String passphrase,
			Date validFrom, Date expiry) throws CryptoEngine.CryptoEngineException {
		
		// Returns null without calling the engine if the document certificate, item id or
		// recipient certificate is missing; the creator certificate, passphrase and dates go
		// through unchecked. The document certificate's JSON is the locked payload, granted full
		// access rights.
		if((docCert != null) && (!TextUtils.isEmpty(itemId)) && (recipientCert != null)){
			byte[] certData = JsonUtil.toJson(docCert);
			
			CryptoEngine ce = CryptoEngine.getInstance();
			
			LicenseCommand lic_cmd = new LicenseCommand(SecurityAction.LOCK);
			lic_cmd.prepareToLock(License.LicenseType.DOCUMENT, itemId, recipientCert, creatorCert, 
					passphrase, validFrom, expiry, AccessRights.full(), certData);
			
			License license = (License) ce.doCrypto(lic_cmd);
			
			return license;
		} else {
			return null;
		}
		
	}
}
