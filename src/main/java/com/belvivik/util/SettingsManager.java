/*
 * Stores app settings in one private SharedPreferences file and keeps user profiles and
 * certificates in tables reached through content-provider URIs, all through static methods that
 * take a Context on each call. The one piece of in-memory state is a cached active UserProfile:
 * getActiveUserProfile loads it lazily, saveUserProfile replaces it, and removeAllUserProfiles and
 * clearPasswords reset it. Secret values (remembered passwords, the CMP PIN, OAuth tokens and
 * refresh tokens) go through CryptoEngine.simplePbe with a machine password from PhoneUtils and a
 * per-value salt, and are stored as hex strings; the matching getters reverse this. CMP PIN and
 * credential calls read the stored CMP user id, system id and gateway code, so those must be saved
 * before a PIN is set or read.
 */
package com.belvivik.util;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belvivik.data.CmpTokenWrapper;
import com.belvivik.db.tables.Certificate;
import com.belvivik.db.tables.UserProfile;
import com.belvivik.db.util.CmpDbUtil;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.security.CryptoEngine;
import com.belvivik.ws.client.ServiceApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SettingsManager {

	private static final ServiceLogger logger = Log.getLogger(SettingsManager.class);
	public static final String LOGIN_BELVIVIK = "login_belvivik";
	public static final String LOGIN_CMP = "login_cmp";
	/**
	 * Name of the shared settings file that getSharedPreferences opens; per-user values live in
	 * separate files named username plus USER_PREFS_SUFFIX, so "ann" uses "ann_prefs".
	 */
	public static final String SP_FILE = "belvivik.gatekeeper.prefs";
    private static final String USER_PREFS_SUFFIX = "_prefs";

	public static final String SETTING_DEV_SERVER_URL = "dev_server_url";
	public static final String SETTING_CERTIFICATE = "certificate";
	public static final String SETTING_ENDPOINT_ID = "endpointId";
	public static final String SETTING_UUID = "uuid";
	public static final String SETTING_RECENT_DOCS = "recent_docs";
	public static final String SETTING_CACHE_SIZE = "cache_size";
	/**
	 * Used as a prefix: the stored key is this value plus "/" plus the username, for example
	 * "gcm_reg_id/ann".
	 */
	public static final String SETTING_GCM_REG_ID = "gcm_reg_id";
	/**
	 * Holds a CmpTokenWrapper serialized to JSON by setCmpToken and parsed back by getCmpToken.
	 */
	public static final String SETTING_CMP_TOKEN = "cmp_token";
	public static final String SETTING_CMP_SYSTEM_ID = "cmp_system_id";
	public static final String SETTING_CMP_USER_ID = "cmp_user_id";
	public static final String SETTING_CMP_GATEWAY_CODE = "cmp_gateway_code";
	public static final String SETTING_LOGINTYPE = "loginType";
	public static final String SETTING_OAUTH_PROVIDER = "oauthProvider";
	/**
	 * Used as a prefix: the stored key is this value plus "/" plus the provider, for example
	 * "oauthUsername/google".
	 */
	public static final String SETTING_OAUTH_USERNAME = "oauthUsername";
	/**
	 * Token, refresh-token and expiry keys append "/" plus username plus "/" plus provider, for
	 * example "oauthToken/ann/box".
	 */
	public static final String SETTING_OAUTH_TOKEN = "oauthToken";
	public static final String SETTING_OAUTH_REFRESHTOKEN = "oauthRefreshToken";
	public static final String SETTING_OAUTH_TOKEN_EXPIRY = "oauthTokenExpiry";
	public static final String SETTING_API = "belvivik_api";
	public static final String SETTING_LAST_BACKUP = "last_backup";
	/**
	 * Kept in the per-user file from getUserPreferences, not in SP_FILE, so exists and remove
	 * never see it.
	 */
	private static final String PREF_LAST_VERIF_MAIL = "last_verif_mail_at";
	public static final String SETTING_SCREEN_LOCK_TIMEOUT = "screen_lock_timeout";
	public static final String SETTING_CMP_PIN_CHANGED = "cmp_pin_changed";

    /**
     * Default screen lockout timeout.
     */
	public static final long DEFAULT_SCREEN_LOCK_TIMEOUT = 0;

	/**
	 * Cached active profile; getActiveUserProfile fills it with a clone whose password has been
	 * decrypted, while saveUserProfile stores the caller's own object. removeAllUserProfiles and
	 * clearPasswords assign the field directly instead of calling setCurrentUserProfile.
	 */
	private static UserProfile currentUserProfile = null;
	/**
	 * Defaults that getInteger and getString return for keys with no stored value. getInteger
	 * casts its entry to Integer and getString casts to String, so each entry must hold the type
	 * its getter expects; getInteger must only be used for keys that have an entry here, because a
	 * missing entry yields null, and unboxing null into getInt's int parameter throws a
	 * NullPointerException.
	 */
	private static final Map<Object, Object> SP_DEFAULTS = new HashMap<>();

	// Oauth providers
	public static final String OAUTH_PROVIDER_GOOGLE = "google";
	public static final String OAUTH_PROVIDER_BOX = "box";
	public static final String OAUTH_PROVIDER_DROPBOX = "dropbox";
	public static final String OAUTH_PROVIDER_FACEBOOK = "facebook";


	static {
		// The endpoint id is a String, so getEndpointId returns "0" until setEndpointId stores a
		// real value.
		SP_DEFAULTS.put(SETTING_ENDPOINT_ID, "0");
		// The recent-docs and cache-size counts are Integers and are read through getInteger.
		SP_DEFAULTS.put(SETTING_RECENT_DOCS, 50);
		SP_DEFAULTS.put(SETTING_CACHE_SIZE, 50);
	}

	private static synchronized UserProfile getCurrentUserProfile() {
		return currentUserProfile;
	}

	private static synchronized void setCurrentUserProfile(@Nullable UserProfile currentUserProfile) {
		SettingsManager.currentUserProfile = currentUserProfile;
	}

	/**
	 * Tests only whether the key is present in SP_FILE, whatever its value.
	 */
	public static boolean exists(@NonNull Context context, @NonNull String key) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.contains(key);
	}

	/**
	 * Returns false when no keys are given; otherwise it removes every listed key in one editor
	 * and returns the result of the synchronous commit, which is true even if none of the keys
	 * existed.
	 */
	public static boolean remove(@NonNull Context context, String... keys) {
		boolean success = false;
		if ((keys != null) && (keys.length > 0)) {
			SharedPreferences sp = getSharedPreferences(context);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				for (String key : keys) {
					ed.remove(key);
				}
				success = ed.commit();
			}

		}
		return success;
	}

	/**
	 * Commits an editor that holds no changes, as a synchronous write on the shared file;
	 * setCmpToken calls it after its own write.
	 */
	@SuppressLint("CommitPrefEdits")
	public static void commit(@NonNull Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		if (sp != null) {
			sp.edit().commit();
		}
	}

    /**
     * Each user gets a separate private file, so clearing keys in SP_FILE never touches these
     * values.
     */
    public static SharedPreferences getUserPreferences(@NonNull Context context, @NonNull String username) {
        return context.getSharedPreferences(username + USER_PREFS_SUFFIX, Context.MODE_PRIVATE);
    }

    public static void updateVerificationEmailTimestamp(@NonNull Context context, @NonNull String username) {
        // Stores wall-clock milliseconds and writes asynchronously with apply.
        getUserPreferences(context, username).edit().putLong(PREF_LAST_VERIF_MAIL, System
                .currentTimeMillis()).apply();
    }

    public static long getVerificationEmailTimestamp(@NonNull Context context, @NonNull String username) {
        // Returns 0 when no verification mail time has been recorded for this user.
        return getUserPreferences(context, username).getLong(PREF_LAST_VERIF_MAIL, 0);
    }

	private static SharedPreferences getSharedPreferences(@NonNull Context context) {
		return context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
	}

	public static Integer getInteger(@NonNull Context context, @NonNull String name) {
		SharedPreferences sp = getSharedPreferences(context);
		// The default comes from SP_DEFAULTS; for a key without an entry the cast gives null, and
		// the unboxing of that null throws.
		return sp.getInt(name, (Integer) SP_DEFAULTS.get(name));
	}

	public static void putInteger(@NonNull Context context, @NonNull String name, int value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// apply writes in the background, so a read straight after sees the new value in memory,
		// but the disk write may still be pending.
		editor.putInt(name, value).apply();
	}

	public static long getLong(@NonNull Context context, @NonNull String name) {
		// Missing keys read as 0.
		return getSharedPreferences(context).getLong(name, 0L);
	}

	public static long getLong(@NonNull Context context, @NonNull String name, long defValue) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getLong(name, defValue);
	}

	public static void putLong(@NonNull Context context, @NonNull String name, long value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
        editor.putLong(name, value).apply();
	}

	public static String getUUID(@NonNull Context context, boolean createIfNotPresent) {
		// Returns the stored id, generating one only when none is stored and createIfNotPresent is
		// true; with the flag false and nothing stored the result is null.
		String uuid = getSharedPreferences(context).getString(SETTING_UUID, null);
		if (TextUtils.isEmpty(uuid) && createIfNotPresent) {
			uuid = UUID.randomUUID().toString();
			// Saving the new id means later calls return the same value instead of generating a
			// new one.
			setString(context, SETTING_UUID, uuid);
		}
		return uuid;
	}

	public static boolean getBoolean(@NonNull Context context, @NonNull String name, boolean
			defaultVal) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getBoolean(name, defaultVal);
	}

	public static void putBoolean(@NonNull Context context, @NonNull String name, boolean value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(name, value).apply();
	}

	public static String getString(@NonNull Context context, @NonNull String name) {
		SharedPreferences sp = getSharedPreferences(context);
		// The default is the String entry in SP_DEFAULTS, or null when the key has none.
		return sp.getString(name, (String) SP_DEFAULTS.get(name));
	}

	public static void setString(@NonNull Context context, @NonNull String name, @NonNull String
			value) {
		// Empty names and empty values throw, so callers holding a possibly empty value check it
		// first or call remove instead, as setGcmRegId and setCmpGatewayCode do.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
			throw new IllegalArgumentException("Illegal Argument: <" + name + "> value <" + value +
					">");
		}
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor spe = sp.edit();
        spe.putString(name, value).apply();
    }

	public static ServiceApi getServiceApi(@NonNull Context context) {
		String apiStr = getString(context, SETTING_API);
		// The API description is stored as JSON; nothing stored gives null instead of a parse.
		return TextUtils.isEmpty(apiStr) ? null : JsonUtil.forJsonString(apiStr, ServiceApi.class);
	}

	public static void setServiceApi(@NonNull Context context, @NonNull ServiceApi api) {
		setString(context, SETTING_API, JsonUtil.toJsonString(api));
	}

	public static long getScreenLockTimeout(@NonNull Context context) {

		// Returns DEFAULT_SCREEN_LOCK_TIMEOUT, which is 0, until a timeout has been saved.
		return getLong(context, SETTING_SCREEN_LOCK_TIMEOUT, DEFAULT_SCREEN_LOCK_TIMEOUT);
	}

	public static void setScreenLockTimeout(@NonNull Context context, long ts) {
		putLong(context, SETTING_SCREEN_LOCK_TIMEOUT, ts);
	}

	public static List<Certificate> getAllCertificates(@NonNull Context context) {
		// Returns null when the provider gives no cursor, and a possibly empty list otherwise;
		// rows that Certificate.fromCursor turns into null are skipped.
		List<Certificate> data = null;
		Uri uri = Certificate.getUri(context);
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			data = new LinkedList<>();
			while (cursor.moveToNext()) {
				Certificate cert = Certificate.fromCursor(cursor);
				if (cert != null) {
					data.add(cert);
				}
			}
			cursor.close();
		}
		return data;
	}

	public static com.belvivik.security.Certificate getCertificate(@NonNull Context context, @NonNull String
			certId) {
		// A null username makes the lookup match on certificate ID alone.
		return getCertificate(context, null, certId);
	}

	public static com.belvivik.security.Certificate getCertificate(@NonNull Context context,
	                                                             @Nullable String username, @NonNull String certId) {
		// Two Certificate types meet here: the db table row holds the security Certificate as a
		// JSON string, and this method returns the parsed security object.
		com.belvivik.security.Certificate certificate = null;

		if (TextUtils.isEmpty(certId)) {
			logger.warn("Cert ID cannot be empty.");
		} else {
			StringBuilder b = new StringBuilder();
			String[] args;
			// Builds "ID = ?" and, when a username is given, "ID = ? AND USERNAME = ?", with the
			// selection arguments in the same order; certId "c1" and user "ann" give args {"c1",
			// "ann"}.
			b.append("ID").append(" = ?");
			if (!TextUtils.isEmpty(username)) {
				b.append(" AND ").append("USERNAME").append(" = ?");
				args = new String[]{certId, username};
			} else {
				args = new String[]{certId};
			}
			String query = b.toString();
			Uri uri = Certificate.getUri(context);
			Cursor cursor = context.getContentResolver().query(uri, null, query, args, null);
			if (cursor != null) {
				// Only the first matching row is read; further matches are ignored.
				if (cursor.moveToFirst()) {
					Certificate dbCert = Certificate.fromCursor(cursor);
					logger.debug("Certificate from DB : {}", dbCert.getCertificate());
					certificate = JsonUtil.forJsonString(dbCert.getCertificate(),
							com.belvivik.security.Certificate.class);
				}
			}
			if (certificate != null) {
				logger.debug("Certificate from DB : {}", JsonUtil.toJsonString(certificate));
			} else {
				logger.debug("Cert not found for user={}, certId={}", username, certId);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		// Null when certId is empty, the provider returns no cursor, or no row matches.
		return certificate;
	}

	public static boolean existCertificate(@NonNull Context context, @NonNull String certId) {
		boolean exists = false;
		// Matches on ID only, so a certificate saved for any user counts as existing.
		if (!TextUtils.isEmpty(certId)) {
			Cursor cursor = context.getContentResolver().query(
					Certificate.getUri(context), null, "ID = ?", new String[]{certId}, null
			);
			if (cursor != null) {
				try {
					exists = cursor.moveToFirst();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return exists;
	}

	public static boolean saveCertificate(@NonNull Context context, @NonNull String username,
	                                      @NonNull String endpointId, @NonNull com.belvivik.security
									                      .Certificate certificate) {
		// Returns false for an empty username, endpoint id or certificate id, or when the insert
		// gives no URI; an id that already exists returns true without changing the stored row.
		boolean ok = true;
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(endpointId)
				|| TextUtils.isEmpty(certificate.getId())) {
			logger.warn("Context/username/epid/cert/certId cannot be null/empty.");
			ok = false;
		} else {

			if (existCertificate(context, certificate.getId())) {
				logger.warn("Certificate {} already exists. Ignored.", certificate.getId());
			} else {
				// The row gets id 0, the certificate id, owner, endpoint, the certificate as JSON
				// and the current time in milliseconds.
				Certificate newCert = new Certificate(0L, certificate.getId(), username, endpointId,
						JsonUtil.toJsonString(certificate), System.currentTimeMillis());
				Uri uri = Certificate.getUri(context);
				Uri newCertUri = context.getContentResolver().insert(uri, newCert.toContentValues
                        ());
				ok = newCertUri != null;
				if (ok) {
					logger.debug("Certificate saved for user={}, ep={} : {}", username,
							endpointId, newCert.getCertificate());
                    // Tells the Android backup service that app data changed, but only after a
                    // successful insert.
                    BackupManager.dataChanged(context.getPackageName());
                } else {
					logger.debug("Failed to save certificate for user={}, ep={}.", username,
							endpointId);
				}
			}
		}
		return ok;
	}

	public static boolean restoreCertificates(@NonNull Context context, List<Certificate> certs) {
		// A null list returns false and an empty list returns true; rows whose certificate id
		// already exists are skipped, and one failed insert makes the result false while the
		// remaining rows are still tried.
		boolean restored = true;
		if (certs == null) {
			restored = false;
		} else if (certs.isEmpty()) {
			restored = true;
		} else {
			Uri uri = Certificate.getUri(context);
			for (Certificate c : certs) {
				if (!existCertificate(context, c.getCertId())) {
					Uri newCertUri = context.getContentResolver().insert(uri, c.toContentValues());
					if (newCertUri == null) restored = false;
				}
			}
        }
		return restored;
	}

	public static boolean saveUserProfile(@NonNull Context context, UserProfile up) {
		// Returns false for a null profile, an empty username, or any exception during the
		// provider calls.
		boolean saved = false;
		if (up == null) {
			logger.warn("User profile cannot be empty.");
		} else if (StringUtil.isNullOrEmpty(up.getUsername())) {
			logger.warn("Username in profile cannot be empty.");
		} else {
			// The clone is the copy that gets protected and stored, so the caller's profile keeps
			// its plain password.
			UserProfile profile = up.clone();
			protectPassword(context, profile);

			// Every profile saved here is stored with the automatic flag set; clearPasswords turns
			// it off again.
			profile.setAutomatic(true);

			logger.info("Saving user profile: {}", JsonUtil.toJsonString(profile, true));

			Cursor cursor = null;
			try {
				ContentResolver cr = context.getContentResolver();
				Uri uri = UserProfile.getUri(context);
				// The delete with an empty selection runs before the insert of the single new
				// profile row.
				cr.delete(uri, "", null);
				cr.insert(uri, profile.toContentValues());
				// The cache gets the caller's original profile with its plain password, not the
				// protected clone that was stored.
				setCurrentUserProfile(up);
				saved = true;
			} catch (Exception ex) {
				logger.warn("Failed to save user profile.", ex);
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						logger.warn("Failed to close cursor.", e);
					}
				}
			}

			if (saved) {
				logger.info("User profile saved: {}", up.getUsername());
			}
		}
		return saved;
	}


	public static UserProfile getActiveUserProfile(@NonNull Context context) {
		// A cached profile is returned without touching the provider; only a null cache triggers a
		// query.
		UserProfile lastLogin = getCurrentUserProfile();
		if (lastLogin == null) {

			logger.info("Retrieving active user profile.");

			UserProfile p = null;
			ContentResolver cr = context.getContentResolver();
			Uri uri = UserProfile.getUri(context);
			// Sorting by LAST_LOGIN descending makes the first row the most recent login, and only
			// that row is read.
			Cursor cursor = cr.query(uri, null, null, null, "LAST_LOGIN" +
					" desc");

			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						p = UserProfile.fromCursor(cursor);
					}
				} finally {
					if (cursor != null) {
						try {
							if (!cursor.isClosed()) {
								cursor.close();
							}
						} catch (Exception ex) {
							logger.warn("Failed to close cursor.", ex);
						}
					}
				}
			}

			if (cursor != null) {
				try {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception ex) {
					logger.warn("Failed to close cursor.", ex);
				}
			}

			if (p != null) {
				logger.debug("Active user profile: {}", JsonUtil.toJson(p, true));
				// The decrypted password is put on a clone, and that clone is what gets cached and
				// returned.
				UserProfile recovered = p.clone();
				recoverPassword(context, recovered);
				setCurrentUserProfile(recovered);
			} else {
				//
				// There is no user.
				//
				setCurrentUserProfile(null);

			}
			lastLogin = getCurrentUserProfile();
		}
		return lastLogin;
	}

	public static boolean removeAllUserProfiles(@NonNull Context context) {
		boolean removed = false;
		try {
			// Clearing the cache first makes the next getActiveUserProfile read from the provider.
			currentUserProfile = null;
			ContentResolver cr = context.getContentResolver();
			Uri uri = UserProfile.getUri(context);
			// Deletes with an empty selection and reports true unless the call throws.
			cr.delete(uri, "", null);
			removed = true;
		} catch (Exception ex) {
			logger.warn("Failed to delete user profile.s", ex);
		}
		return removed;
	}


	private static void protectPassword(@NonNull Context context, UserProfile p) {
		if (p != null) {
			// Only remembered, non-empty passwords are kept: the UTF-8 bytes are encrypted with
			// the machine password and the username as salt, then stored as hex.
			if (p.isRemember() && !TextUtils.isEmpty(p.getPassword())) {
				try {
					byte[] passwordBytes = p.getPassword().getBytes("UTF-8");
					String machinePass = PhoneUtils.getMachinePassword(context);
					byte[] encrypted = CryptoEngine.getInstance().simplePbe(passwordBytes,
							machinePass, p.getUsername(), true);
					p.setPassword(StringUtil.getHexString(encrypted));
				} catch (Exception ex) {
					logger.warn("Failed to protect password ", ex);
					// On failure the password is blanked instead of kept in plain text, as it is
					// for profiles that are not remembered.
					p.setPassword("");
				}
			} else {
				logger.info("Blank password or not remember");
				p.setPassword("");
			}
		}
	}

	private static void recoverPassword(@NonNull Context context, UserProfile p) {
		// Reverses protectPassword: hex to bytes, decrypt with the machine password and the
		// username as salt, then decode as UTF-8.
		if (p != null && p.isRemember() && !TextUtils.isEmpty(p.getPassword())) {
			try {
				byte[] passwordBytes = StringUtil.getByteArray(p.getPassword());
				String machinePass = PhoneUtils.getMachinePassword(context);
				byte[] decrypted = CryptoEngine.getInstance().simplePbe(passwordBytes,
						machinePass, p.getUsername(), false);
				String recovered = new String(decrypted, "UTF-8");
				p.setPassword(recovered);
			} catch (Exception ex) {
				// If decryption fails, the profile keeps the stored hex string as its password.
				logger.warn("Failed to recover password for {}, p={}", p.getUsername(), p
						.getPassword(), ex);
			}
		}
	}

	public static List<UserProfile> getUsersOnDevice(@NonNull Context context) {
		// Returns every profile, most recent login first, with passwords as stored and not
		// decrypted; no rows or no cursor gives an empty list.
		List<UserProfile> list = new ArrayList<>();

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(UserProfile.getUri(context), null, null, null,
				"LAST_LOGIN" + " desc");

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						list.add(UserProfile.fromCursor(cursor));
						cursor.moveToNext();
					}
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public static boolean clearPasswords(@NonNull Context context) {
		boolean cleared = false;
		// Clearing the cache makes the next getActiveUserProfile reload the profile with its
		// blanked password.
		currentUserProfile = null;

		ContentResolver cr = context.getContentResolver();

		ContentValues cv = new ContentValues();
		cv.put("AUTOMATIC", false);
		cv.put("PASSWORD", "");
		// A null selection updates every profile row, turning off the automatic flag and blanking
		// the password.
		int n = cr.update(UserProfile.getUri(context), cv, null, null);
		// No updated rows, for example when no profiles exist, returns false.
		if (n < 1) {
			logger.warn("Failed to clear automatic flags. No rows updated.");
		} else {
			cleared = true;
		}
		return cleared;
	}

	public static String getEndpointId(@NonNull Context context) {
		// Falls back to the SP_DEFAULTS value "0".
		return SettingsManager.getString(context, SETTING_ENDPOINT_ID);
	}

	public static void setEndpointId(Context context, String epid) {
		// An empty id is ignored and the stored value is kept, since setString would throw on it.
		if (!TextUtils.isEmpty(epid)) {
			SettingsManager.setString(context, SETTING_ENDPOINT_ID, epid);
		}
	}

	public static byte[] protect(@NonNull Context context, @NonNull byte[] value, @NonNull String
			salt) {
		// Returns null for empty input or a crypto failure; otherwise it returns the encrypted
		// bytes.
		byte[] result = null;
		if (value.length <= 0 || TextUtils.isEmpty(salt)) {
			logger.error("Invalid args.");
		} else {
			result = encrypt(context, value, salt, true);
		}
		return result;
	}

	public static byte[] recover(@NonNull Context context, @NonNull byte[] value, @NonNull String
			salt) {
		// The same checks as protect, with the crypto direction set to decrypt.
		byte[] result = null;
		if (value.length <= 0 || TextUtils.isEmpty(salt)) {
			logger.error("Invalid args.");
		} else {
			result = encrypt(context, value, salt, false);
		}
		return result;
	}

	public static String protect(@NonNull Context context, @NonNull String value, @NonNull String
			salt) {
		// Encrypts the string's bytes in the platform default charset and returns them as hex;
		// recover reverses this with the same salt.
		String data = null;
		if (TextUtils.isEmpty(value) || TextUtils.isEmpty(salt)) {
			logger.error("Invalid args.");
		} else {
			data = StringUtil.getHexString(encrypt(context, value.getBytes(), salt, true));
		}
		return data;
	}

	public static String recover(@NonNull Context context, @NonNull String value, @NonNull String
			salt) {
		String result = null;
		if (TextUtils.isEmpty(value) || TextUtils.isEmpty(salt)) {
			logger.error("Invalid args.");
		} else {
			// The hex string is turned back into bytes before decryption, and a failed decryption
			// gives null.
			byte[] data = encrypt(context, StringUtil.getByteArray(value), salt, false);
			if (data != null) {
				result = new String(data);
			}
		}
		return result;
	}

	/**
	 * Passed to PhoneUtils.getMachinePassword in encrypt, so protect and recover derive a
	 * different call than protectPassword and recoverPassword, which use the one-argument form.
	 */
	private static final int PBE_ITERATIONS = 2000;

	private static byte[] encrypt(@NonNull Context context, @NonNull byte[] value, @NonNull String
			salt, boolean encrypt) {
		// One helper serves both directions: encrypt true encrypts, and false decrypts with the
		// same machine password and salt.
		String pass = PhoneUtils.getMachinePassword(context, PBE_ITERATIONS);
		logger.debug("Has machine password: {}", !TextUtils.isEmpty(pass));
		byte[] result = null;
		try {
			result = CryptoEngine.getInstance().simplePbe(value, pass, salt, encrypt);
		} catch (CryptoEngine.CryptoEngineException e) {
			e.printStackTrace();
			logger.warn("Failed to encrypt CMP token.");
		}
		return result;
	}

	public static void clearCmpCredentials(@NonNull Context context) {
		//
		//	Token
		//
		if (hasCmpToken(context)) {
			remove(context, SETTING_CMP_TOKEN);
		}
		// The ids are read before the final remove because the token and PIN rows in CmpDbUtil are
		// keyed by them; removing them first would leave those rows in place.
		String userId = getCmpUserId(context);
		String systemId = getCmpSystemId(context);
		String gatewayCode = getCmpGatewayCode(context);
		CmpDbUtil.deleteCmpToken(context, userId, gatewayCode, systemId);

		//
		// PIN
		//
		CmpDbUtil.deleteCmpPin(context, userId, gatewayCode, systemId);

		//
		//	User Id, System Id, Gateway Code
		//
		remove(context, SETTING_CMP_GATEWAY_CODE, SETTING_CMP_SYSTEM_ID, SETTING_CMP_USER_ID);
	}

	public static boolean setCmpPin(@NonNull Context context, String pin) {
		boolean set = false;
		// Returns false for an empty PIN, a failed encryption, a failed delete or a failed insert.
		if (TextUtils.isEmpty(pin)) {
			logger.warn("Invaid args.");
		} else {
			String userId = getCmpUserId(context);
			String systemId = getCmpSystemId(context);
			String gatewayCode = getCmpGatewayCode(context);

			// The salt is the user id and system id joined by a colon; see getCmpSalt.
			byte[] protectedPin = protect(context, pin.getBytes(), getCmpSalt(userId, systemId));

			if (protectedPin == null || protectedPin.length <= 0) {
				logger.warn("Failed to protect pin.");
			} else {

				int n = CmpDbUtil.deleteCmpPin(context, userId, gatewayCode, systemId);
				// Only a negative count counts as failure, so 0 rows deleted, when no PIN was
				// stored yet, still goes on to insert.
				if (n < 0) {
					logger.warn("Failed to delete old pin.");
				} else {

					String hexPin = StringUtil.getHexString(protectedPin);
					if (!CmpDbUtil.insertCmpPin(context, userId, gatewayCode, systemId, hexPin)) {
						logger.warn("Failed to insert new pin");
					} else {
						// The PIN-changed flag is set only after the new PIN row is inserted.
						putBoolean(context, SETTING_CMP_PIN_CHANGED, true);
						set = true;
					}
				}
			}
		}
		return set;
	}

	/**
	 * Retrieves the PIN token for the CMP if a PIN has been set. The Token will be returned as
	 * a decrypted string.
	 *
	 * @param context This is the {@link Context} of the running application.
	 *
	 * @return {@link String} containing the PIN token or null.
	 */
	public static String getCmpPin(@NonNull Context context) {
		// Reads the hex PIN stored for the current user id, gateway code and system id, decodes
		// it, and decrypts it with the same salt setCmpPin used.
		String pin = null;
		String userId = getCmpUserId(context);
		String systemId = getCmpSystemId(context);
		String gatewayCode = getCmpGatewayCode(context);
		String storedPin = CmpDbUtil.retrieveCmpPin(context, userId, gatewayCode, systemId);
		byte[] pinBytes = StringUtil.getByteArray(storedPin);

		// When the stored PIN decodes to no bytes, null is returned and no decryption is tried.
		if (pinBytes != null && pinBytes.length > 0) {
			byte[] bytes = recover(context, pinBytes, getCmpSalt(userId, systemId));
			pin = bytes != null ? new String(bytes) : null;
		}
		return pin;
	}

	public static boolean hasCmpPin(@NonNull Context context) {
		return CmpDbUtil.existsCmpPin(context, getCmpUserId(context), getCmpGatewayCode(context),
				getCmpSystemId(context));
	}

	private static String getCmpSalt(@NonNull String userId, @NonNull String systemId) {
		// For example, userId "u7" and systemId "s2" give the salt "u7:s2".
		return userId + ":" + systemId;
	}

	public static void setCmpToken(@NonNull Context context, CmpTokenWrapper wrapper) {
		logger.debug("Setting token: {}", JsonUtil.toJsonString(wrapper, true));
		// A token is stored only with a non-empty gateway code and user id and a non-null system
		// id; anything less removes the saved token.
		if (wrapper != null && !TextUtils.isEmpty(wrapper.getGatewayCode()) &&
				!TextUtils.isEmpty(wrapper.getUserId()) &&
				wrapper.getSystemId() != null
				) {
			SettingsManager.setString(context, SETTING_CMP_TOKEN, JsonUtil.toJsonString
					(wrapper));
			logger.debug("Token saved");
		} else {
			logger.debug("Token wrapper is null or doesn't contain enough parameters. Removing.");
			remove(context, SETTING_CMP_TOKEN);
		}
		// Commits on both paths, after the store or the removal.
		commit(context);
	}

	public static CmpTokenWrapper getCmpToken(@NonNull Context context) {
		String json = SettingsManager.getString(context, SETTING_CMP_TOKEN);
		// Parses whatever JSON setCmpToken stored under SETTING_CMP_TOKEN.
		return JsonUtil.forJsonString(json, CmpTokenWrapper.class);
	}

	public static boolean hasCmpToken(@NonNull Context context) {
		// Checks presence of the key only; the token JSON is not parsed.
		return exists(context, SETTING_CMP_TOKEN);
	}

	@Deprecated
	public static void setCmpUserId(@NonNull Context context, @NonNull String userId) {
		// setString throws on an empty id.
		SettingsManager.setString(context, SETTING_CMP_USER_ID, userId);
	}

	@Deprecated
	public static String getCmpUserId(@NonNull Context context) {
		return SettingsManager.getString(context, SETTING_CMP_USER_ID);
	}

	@Deprecated
	public static void setCmpGatewayCode(@NonNull Context context, @NonNull String
			gatewayCode) {
		logger.debug("Saving cmp gateway code: {}", gatewayCode);
		// An empty gateway code removes the key, since setString would throw on it.
		if (TextUtils.isEmpty(gatewayCode)) {
			remove(context, SETTING_CMP_GATEWAY_CODE);
		} else {
			SettingsManager.setString(context, SETTING_CMP_GATEWAY_CODE, gatewayCode);
		}
	}

	@Deprecated
	public static String getCmpGatewayCode(@NonNull Context context) {
		return SettingsManager.getString(context, SETTING_CMP_GATEWAY_CODE);
	}

	@Deprecated
	public static void setCmpSystemId(@NonNull Context context, @NonNull String systemId) {
		SettingsManager.setString(context, SETTING_CMP_SYSTEM_ID, systemId);
	}

	@Deprecated
	public static String getCmpSystemId(@NonNull Context context) {
		return SettingsManager.getString(context, SETTING_CMP_SYSTEM_ID);
	}

	public static String getLoginType(@NonNull Context context) {
		return SettingsManager.getString(context, SETTING_LOGINTYPE);
	}

	public static void setLoginType(@NonNull Context context, @NonNull String loginType) {
		// An empty login type is ignored, and the old value stays; removeLoginType clears it.
		if(!TextUtils.isEmpty(loginType)){
			SettingsManager.setString(context, SETTING_LOGINTYPE, loginType);
		}
	}

	public static void removeLoginType(@NonNull Context context) {
		SettingsManager.remove(context, SETTING_LOGINTYPE);
	}

	// Oauth provider
	public static String getOAuthProvider(@NonNull Context context) {
		return SettingsManager.getString(context, SETTING_OAUTH_PROVIDER);
	}

	public static void setOAuthProvider(@NonNull Context context, @NonNull String provider) {
		// An empty provider is ignored; removeOAuthProvider clears the stored one.
		if(!TextUtils.isEmpty(provider)){
			SettingsManager.setString(context, SETTING_OAUTH_PROVIDER, provider);
		}
	}

	public static void removeOAuthProvider(@NonNull Context context) {
		SettingsManager.remove(context, SETTING_OAUTH_PROVIDER);
	}


	// Oauth username
	public static String getOAuthUsername(@NonNull Context context, @NonNull String provider) {
		// An empty provider gives "" without a lookup; a provider with nothing stored gives null.
		return TextUtils.isEmpty(provider) ? "" : SettingsManager.getString(context,
				SETTING_OAUTH_USERNAME + "/" + provider);
	}

	public static void setOAuthUsername(@NonNull Context context, @NonNull String username,
	                                    @NonNull String provider) {
		if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(provider)){
			// Both values must be non-empty, otherwise nothing is written.
			SettingsManager.setString(context, SETTING_OAUTH_USERNAME + "/" + provider, username);
		}
	}

	public static void removeOAuthUsername(@NonNull Context context, @NonNull String
			provider) {
		if(!TextUtils.isEmpty(provider)){
			SettingsManager.remove(context, SETTING_OAUTH_USERNAME + "/" + provider);
		}

	}

	// Oauth token
	public static String getOAuthToken(@NonNull Context context, @NonNull String username,
	                                   @NonNull String provider) {
		// Returns "" when username or provider is empty, null when nothing is stored or decryption
		// fails, and the token text otherwise. The username is the encryption salt, and the
		// provider appears only in the key.
		String result = "";
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(provider)) {

			String storedToken = SettingsManager.getString(context, SETTING_OAUTH_TOKEN + "/" +
					username + "/" + provider);
			logger.debug("Has protected token: {}", storedToken);

			byte[] protectedBytes = StringUtil.getByteArray(storedToken);
			if (protectedBytes == null || protectedBytes.length <= 0) {
				result = null;
				logger.warn("No token found for provider={}, user={}", provider, username);
			} else {
				// Decryption uses the same username salt that setOAuthToken used.
				byte[] tokenBytes = recover(context, protectedBytes, username);
				result = tokenBytes != null ? new String(tokenBytes) : null;
			}
		}
		return result;
	}

	public static void setOAuthToken(@NonNull Context context, @NonNull String username,
	                                 @NonNull String provider, @NonNull String token) {
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty
				(provider)) {
			// The token is encrypted with the username as salt and stored as hex under the
			// username and provider key.
			byte[] protectedToken = protect(context, token.getBytes(), username);
			SettingsManager.setString(context, SETTING_OAUTH_TOKEN + "/" + username + "/" +
					provider, StringUtil.getHexString(protectedToken));
			logger.info("Saved protected oauth token: provider={}, user={}, token={}", provider,
					username, protectedToken);
		}
	}

	public static void removeOAuthToken(@NonNull Context context, @NonNull String username,
	                                    @NonNull String provider) {
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(provider)) {
			// Needs both parts of the key; with either one empty nothing is removed.
			SettingsManager.remove(context, SETTING_OAUTH_TOKEN + "/" + username + "/" + provider);
		}
	}

	// Oauth refresh token
	public static String getOAuthRefreshToken(@NonNull Context context, @NonNull String username,
	                                          @NonNull String provider) {
		// Follows the same rules and storage scheme as getOAuthToken, under the refresh-token
		// prefix.
		String result = "";
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(provider)) {

			String storedToken = SettingsManager.getString(context, SETTING_OAUTH_REFRESHTOKEN +
					"/" + username + "/" + provider);
			logger.debug("Has protected refresh token: {}", storedToken);

			byte[] protectedBytes = StringUtil.getByteArray(storedToken);
			if (protectedBytes == null || protectedBytes.length <= 0) {
				result = null;
				logger.warn("No refresh token found for provider={}, user={}", provider, username);
			} else {
				byte[] refreshtoken = recover(context, protectedBytes, username);
				result = refreshtoken != null ? new String(refreshtoken) : null;
			}
		}
		return result;
	}

	public static void setOAuthRefreshToken(@NonNull Context context, @NonNull String username,
	                                        @NonNull String provider, @NonNull String refreshToken) {
		if (!TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty
				(provider)) {
			// Stored the same way as setOAuthToken: encrypted with the username salt, then hex.
			byte[] protectedRefreshToken = protect(context, refreshToken.getBytes(), username);
			SettingsManager.setString(context, SETTING_OAUTH_REFRESHTOKEN + "/" + username + "/" +
					provider, StringUtil.getHexString(protectedRefreshToken));
			logger.info("Saved protected oauth refresh token: provider={}, user={}, refresh " +
					"token={}", provider, username, protectedRefreshToken);
		}
	}

	public static void removeOAuthRefreshToken(@NonNull Context context, @NonNull String
			username, @NonNull String provider) {
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(provider)) {
			// Removes only the refresh token; the access token and expiry have their own keys.
			SettingsManager.remove(context, SETTING_OAUTH_REFRESHTOKEN + "/" + username + "/" +
					provider);
		}
	}


	// Oauth Token Expiry Date
	public static long getOAuthTokenExpiryDate(@NonNull Context context,
	                                           @NonNull String username,
	                                           @NonNull String provider) {
		// Returns 0 for empty arguments, a missing value or unparseable text; Long.parseLong
		// throws NumberFormatException on null, which the catch handles.
		long expiry = 0;
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(provider)) {

			String val = SettingsManager.getString(context, SETTING_OAUTH_TOKEN_EXPIRY + "/" +
					username + "/" + provider);
			try {
				expiry = Long.parseLong(val);
			} catch (Exception e) {
				logger.warn("Invalid expiry date: {}", val);
			}
		}
		return expiry;
	}

	public static void setOAuthTokenExpiryDate(@NonNull Context context,
	                                           @NonNull String username,
	                                           @NonNull String provider,
	                                           long expiryDate) {
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(provider)) {
			// The expiry is kept as text, which getOAuthTokenExpiryDate parses back to a long.
			SettingsManager.setString(context, SETTING_OAUTH_TOKEN_EXPIRY + "/" + username + "/" +
					provider, StringUtil.getString(expiryDate));
		}
	}

	public static void removeOAuthTokenExpiryDate(@NonNull Context context, @NonNull String
			username, @NonNull String provider) {
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(provider)) {
			// Needs both username and provider, matching the key used by setOAuthTokenExpiryDate.
			SettingsManager.remove(context, SETTING_OAUTH_TOKEN_EXPIRY + "/" + username + "/" +
					provider);
		}
	}

	//
	// The reg id is keyed on the user.
	//
	@Nullable
	public static String getGcmRegId(@NonNull Context context, @NonNull String username) {
		// An empty username returns null without a lookup; with a stored value the key is, for
		// example, "gcm_reg_id/ann".
		return TextUtils.isEmpty(username) ? null : SettingsManager.getString(context,
				SETTING_GCM_REG_ID + "/" + username);

	}

	//
	// The reg id is keyed on the user; an empty reg id removes the entry.
	//
	public static void setGcmRegId(@NonNull Context context, @NonNull String username, String
			regId) {
		// An empty username is ignored, so nothing is stored or removed.
		if (!TextUtils.isEmpty(username)) {
			String key = SETTING_GCM_REG_ID + "/" + username;
			if (TextUtils.isEmpty(regId)) {
				remove(context, key);
			} else {
				SettingsManager.setString(context, key, regId);
			}
		}
	}
}
