/*
 * Builds and parses token account names of the form gateway:systemId:userId, and turns token bytes
 * into hex strings for storage through SettingsManager. getTokenWrapper with a Context reads an
 * account's stored password, recovers its bytes, and splits the account name into a
 * CmpTokenWrapper.
 */
package com.belvivik.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belvivik.data.CmpTokenWrapper;

public class CmpUtil {
	public static final String SCAN = "com.belvivik.token.SCAN";
	public static final String SEPERATOR=":";

	public static String getAccountName(@NonNull String gateway ,@NonNull String systemId, @NonNull String userId){
        // Only gateway and userId are checked: "G","S","U" gives "G:S:U", an empty userId gives
        // null, and a null systemId is joined as the text null.
        return (!TextUtils.isEmpty(gateway)&&!TextUtils.isEmpty(userId)) ? gateway+SEPERATOR+systemId+SEPERATOR+userId: null;
    }
    public static String protectToken(@NonNull Context context, @NonNull byte[] token, @NonNull String account){
        byte[] enc = SettingsManager.protect(context, token, account);
        return StringUtil.getHexString(enc);
    }

    public static byte[] recoverToken(@NonNull Context context, @NonNull String protectedToken,  @NonNull String account){
        // Reverses protectToken: the hex text back to bytes, then SettingsManager.recover with the
        // account name.
        byte[] enc = StringUtil.getByteArray(protectedToken);
        return SettingsManager.recover(context,enc,account);
    }

    public static CmpTokenWrapper getTokenWrapper(@NonNull Context context,@NonNull Account account){
        String token = AccountManager.get(context).getPassword(account);
        return getTokenWrapper(account.name, recoverToken(context, token, account.name));
    }

    public static CmpTokenWrapper getTokenWrapper(@NonNull String accountName,@Nullable byte[] token){
        CmpTokenWrapper w=null;
        if(!TextUtils.isEmpty(accountName)){
            // The limit of 3 keeps any further colons in the user id, so "G:S:U:X" yields userId
            // "U:X"; fewer than three parts gives null.
            String[] parts = accountName.split(SEPERATOR, 3);
            if(parts.length >=3){
                w= new CmpTokenWrapper();
                w.setGatewayCode(parts[0]);
                w.setSystemId(parts[1]);
                w.setUserId(parts[2]);
                w.setToken(token);
            }
        }
        return w;
    }
}
