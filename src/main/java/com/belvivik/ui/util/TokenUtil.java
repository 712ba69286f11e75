/*
 * Looks up token accounts in the Android AccountManager and checks PIN length. The one-argument
 * getAccount reads the gateway, system and user ids from the stored token wrapper, builds an
 * account name through CmpUtil.getAccountName, and returns the TOKEN_ACCOUNT_TYPE account whose
 * name equals it. getAllAcounts gathers the accounts of both the token type and the otpauth type
 * into one array, logging each group as JSON first.
 */
package com.belvivik.ui.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.belvivik.data.CmpTokenWrapper;
import com.belvivik.util.CmpUtil;
import com.belvivik.util.Constants;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.ListUtil;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenUtil {
    private static Logger logger = LoggerFactory.getLogger(TokenUtil.class);
    public static final int MIN_PIN_LENGTH=4;
    public static boolean isValidPin(String pin){
        // Only length is checked: null and "123" fail, while "1234" passes whatever its characters
        // are.
        return pin != null && pin.length()>=MIN_PIN_LENGTH;
    }

    public static Account getAccount(Context context) {
        CmpTokenWrapper w = SettingsManager.getCmpToken(context);
        // With no stored token all three ids are null, so the account name built below is null and
        // the lookup returns null.
        String gatewayCode = (w == null) ? null : w.getGatewayCode();
        String systemId = (w == null) ? null : w.getSystemId();
        String userId = (w == null) ? null : w.getUserId();

        return getAccount(context, gatewayCode, systemId, userId);
    }

    public static Account getAccount(Context context, String gatewayCode, String systemId, String userId) {
        if(context == null)
            return null;
        String name = CmpUtil.getAccountName(gatewayCode, systemId, userId);
        // An empty name skips the account scan entirely; a name that matches no account also
        // yields null.
        if (!TextUtils.isEmpty(name)) {
            Account[] accounts = AccountManager.get(context).getAccountsByType(Constants.TOKEN_ACCOUNT_TYPE);
            for (Account account : accounts) {
                if (StringUtil.equal(account.name, name)) {
                    return account;
                }
            }
        }
        return null;
    }

    public static Account[] getAllAcounts(Context context){
        Account[] token = AccountManager.get(context).getAccountsByType(Constants.TOKEN_ACCOUNT_TYPE);
        logger.debug("Has token accounts: {}", JsonUtil.toJsonString(token));
        Account[] otpauth = AccountManager.get(context).getAccountsByType(Constants.OTPAUTH_ACCOUNT_TYPE);
        logger.debug("Has otp accounts: {}", JsonUtil.toJsonString(otpauth));
        // The token accounts seed the list through ListUtil, and the otpauth accounts are added to
        // it afterwards.
        List<Account> result = ListUtil.from(token);
        ListUtil.addArray(result,otpauth);
        return result.toArray(new Account[result.size()]);
    }
}
