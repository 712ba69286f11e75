/*
 * Runs as an Android service that carries out named operations, each an @OpHandler method that
 * takes a request Intent and returns a new result Intent whose EX_STATUS is 0 on success or a
 * status code. The operations cloak files by issuing per-recipient licenses, uncloak them by
 * finding or fetching the user's license, sync license request and response messages with the
 * server, and back up or recover the user's certificate through Dropbox or Box. readFile keeps an
 * AppFile content-provider index of the local cloak directories, and ClkFileObserver removes rows
 * when files are deleted. onStartCommand must run before any handler, because it assigns mSpm,
 * which supplies the credential and server proxies to every handler.
 */
package com.belvivik.cloak;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.FileObserver;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belvivik.cloak.db.AppFile;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.util.CloakFile;
import com.belvivik.cloak.util.CloakFileManager;
import com.belvivik.cloak.util.CloakFileNotSupportedException;
import com.belvivik.cloak.util.CloakMetadata;
import com.belvivik.cloak.util.CloakObjectException;
import com.belvivik.cloak.util.CloakParams;
import com.belvivik.cloak.util.DataBlock;
import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.cloak.utils.FlurryEvents;
import com.belvivik.cloak.utils.UserPreferences;
import com.belvivik.data.DataObject;
import com.belvivik.db.tables.DbMessageInfo;
import com.belvivik.enumeration.CloakEventType;
import com.belvivik.enumeration.MessageStatus;
import com.belvivik.enumeration.MessageType;
import com.belvivik.security.AccessRights;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.HashFunction;
import com.belvivik.security.License;
import com.belvivik.security.LicenseCommand;
import com.belvivik.storage.StorageItemFactory;
import com.belvivik.storage.model.AbstractFile;
import com.belvivik.storage.model.AbstractFolder;
import com.belvivik.ui.CommonService;
import com.belvivik.ui.OpHandler;
import com.belvivik.ui.oauth.BoxSessionHelper;
import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.ImageUtils;
import com.belvivik.util.CollectionUtil;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.ResourceUtil;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StatusCode;
import com.belvivik.util.StringUtil;
import com.belvivik.util.TransactionCache;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.cloak.CloakEventClient;
import com.belvivik.ws.client.cloak.CloakLicenseClient;
import com.belvivik.ws.client.util.CommonAuthenticator;
import com.belvivik.ws.criteria.CloakLicenseCriteria;
import com.belvivik.ws.criteria.MessageCriteria;
import com.belvivik.ws.data.CloakLicenseInfo;
import com.belvivik.ws.data.MessageInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.data.UserRegistrationInfo;
import com.belvivik.ws.proxy.CacheKeys;
import com.belvivik.ws.proxy.CacheServiceProxy;
import com.belvivik.ws.proxy.CertificateServiceProxy;
import com.belvivik.ws.proxy.MessageProxy;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.UserRegistrationProxy;
import com.belvivik.ws.proxy.UserServiceProxy;
import com.belvivik.ws.proxy.parameter.GetCloakCertificateRequest;
import com.belvivik.ws.proxy.parameter.GetCloakCertificateResult;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.flurry.android.FlurryAgent;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every handler builds its own result Intent rather than changing the request, so extras copied
 * into the result are the only data the caller gets back.
 */
public class CloakService extends CommonService {
	// cloak app credentials
	private static final String CLOAKAPPS_CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLOAKAPPS_CLIENT_KEY = "YOUR_CLIENT_KEY";

	/**
	 * Event masks for cloak source directories.
	 */
	private static final int FILE_OBSERVER_MASK = FileObserver.MODIFY | FileObserver.MOVED_FROM
			| FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF
			| FileObserver.MOVE_SELF;

	/**
	 * Result extra keys taken from the shared Constants, so callers of this service and of the
	 * base service read the same status and error-message extras.
	 */
	public static final String EX_STATUS = Constants.EX_STATUS;
	public static final String EX_ERR_MSG = Constants.EX_ERR_MSG;

	/**
	 * Each enum constant's name() is used as an Intent extra key, so renaming a constant changes
	 * the key string that senders and readers must agree on. Constants prefixed RES_ are written
	 * into result Intents; the rest are read from requests.
	 */
	public static class Params {
		public enum FetchMessage { FORWARD, RES_MORE_AVAILABLE, RECEIVED, SENT };

		public enum StatusUpdate { MESSAGE_IDS, STATUS };

		public enum SendResponse { MESSAGE, APPROVED };

		public enum FetchLicense { DOCUMENT_IDS };

		public enum DeleteMessage { ID };

		public enum UploadDropbox { PATH, RES_URL };

		public enum CreateCert { STORE_WITH_BELVIVIK, STORE_WITH_DROPBOX, STORE_WITH_BOX };

		public enum RecoverCert { DROPBOX, BOX };

		public enum Cloak { RECIPIENTS, NAME, INVALID_USERS, SHARE, TEXT, PATH, DEST };

		public enum Uncloak { PATH, COPY, RES_CREATOR_LICENSE, RES_CREATOR_UNAME, RES_URI,
			RES_HAS_PREVIEW, RES_PREVIEW_FILE };
	}

	/**
	 * Lets a client that binds through onBind call public methods of this service instance
	 * directly, without sending Intents.
	 */
	public class ServiceBinder extends Binder {
		public CloakService getService() {
			return CloakService.this;
		}
	}

	private final IBinder binder = new ServiceBinder();
	private ServiceProxyManager mSpm;

	private ClkFileObserver internalMonitor;
	private ClkFileObserver externalMonitor;

	/**
	 * Guards the step in fetchMessages that checks which message ids are already stored and then
	 * bulk-inserts the rest, so two runs cannot both insert the same id.
	 */
	private Object mMessageStoreLock = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Observers are stopped before the base teardown, so no further onEvent deletes reach the
		// content resolver once the service is going away.
		stopMonitors();
		super.onDestroy();
	}

	/**
	 * Nulls both fields after stopping, so the next setupFileWatcher call treats them as absent
	 * and creates and starts new observers.
	 */
	private void stopMonitors() {
		// Stop the watchers if any.
		if (internalMonitor != null) {
			internalMonitor.stopWatching();
			internalMonitor = null;
		}
		if (externalMonitor != null) {
			externalMonitor.stopWatching();
			externalMonitor = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// mSpm is assigned only here, and every handler dereferences it, so handlers rely on the
		// service having received a start command first.
		mSpm = ServiceProxyManager.getInstance(this);
		mSpm.setClientCredential(CLOAKAPPS_CLIENT_ID, CLOAKAPPS_CLIENT_KEY);

		// Runs on every start; setupFileWatcher keeps existing observers when they already belong
		// to the same user, so repeated starts do not stack watchers.
		setupFileListener();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Does nothing until a credential with a user name exists; doLogin calls it again after a
	 * successful login. Otherwise it watches both the internal and the external cloak directory.
	 */
	private void setupFileListener() {
		UserCredential uc = mSpm.getCredential();
		if ((uc == null) || TextUtils.isEmpty(uc.getUserName()))
			return;

		File internal = CloakUtils.getDir(this, false);
		File external = CloakUtils.getDir(this, true);

		internalMonitor = setupFileWatcher(internalMonitor, internal, uc.getUserName());
		externalMonitor = setupFileWatcher(externalMonitor, external, uc.getUserName());
	}

	/**
	 * Returns the observer to keep in the field. If the directory or user is missing, the old
	 * observer is stopped and null is returned. An observer for the same user, compared
	 * case-insensitively, is kept as it is. Any other observer is stopped and replaced by a newly
	 * started one. For example, an old observer for "U1" is kept for "u1", but it is stopped and
	 * replaced for "u2".
	 */
	private ClkFileObserver setupFileWatcher(ClkFileObserver obs, File dir, String user) {
		ClkFileObserver retObs = null;
		if ((dir == null) || (user == null)) {
			if (obs != null)
				obs.stopWatching();
			return null;
		}

		retObs = obs;
		// If it was previously watching another user.
		if ((retObs != null) && (!user.equalsIgnoreCase(retObs.getUser()))) {
			retObs.stopWatching();
			retObs = null;
		}
		if (retObs == null) {
			retObs = new ClkFileObserver(user, dir.getAbsolutePath());
			retObs.startWatching();
		}
		return retObs;
	}

	/**
	 * Remembers the user so setupFileWatcher can tell whether it must be replaced after a login,
	 * and keeps the directory path with a trailing slash for building full paths in onEvent.
	 */
	public class ClkFileObserver extends FileObserver {
		private String path;
		private String user;

		public ClkFileObserver(String user, String path) {
			super(path, FILE_OBSERVER_MASK);
			// The slash is added after super() has received the unchanged path, so only the stored
			// copy used in onEvent carries it. For example, "/x/clk" becomes "/x/clk/", and an
			// event for "a.clk" gives "/x/clk/a.clk".
			if (!path.endsWith("/")) {
				path += "/";
			}
			this.path = path;
			this.user = user;
		}

		public String getUser() {
			return user;
		}

		public String getPath() {
			return path;
		}

		@Override
		public void onEvent(int event, String path) {
			// Remove the entry of a file deleted from the watched directory.
			String fullPath = this.path + path;
			ContentResolver cr = getContentResolver();
			switch (event) {
			case FileObserver.DELETE:
				cr.delete(AppFile.URI, "PATH = ?", new String[] {fullPath});
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void sendResult(@NonNull Intent res, @NonNull Intent req, @NonNull String op) {
		super.sendResult(res, req, op);

		String event = null;
		switch (op) {
		case "cloak_file":
		case "cloak_text":
			event = "clk_cloak_complete";
			break;
		case "uncloak_file":
			event = "clk_uncloak_complete";
			break;
		default:
			break;
		}

		if (event != null) {
			int status = res.getIntExtra(EX_STATUS, 0);
			FlurryAgent.logEvent(event, new FlurryEvents.EventParams().addParam("status", StatusCode.toString(status)).getParams());
		}
	}

	// Override to set service type.
	@Override
	@OpHandler("signup")
	public @NonNull Intent signup(@NonNull Intent intent) {
		// Tags the request as a CLOAK registration before the base signup reads it.
		FlurryAgent.logEvent("evt_sign_up");

		intent.putExtra(Constants.EX_SERVICE_TYPE, "CLOAK");
		return super.signup(intent);
	}

	@OpHandler("list_files")
	public Intent listFiles(Intent intent) {
		Intent res = new Intent();

		// With no logged-in user the method returns a failure status before touching the disk or
		// the database.
		if ((mSpm.getCredential() == null) || TextUtils.isEmpty(mSpm.getCredential().userName)) {
			res.putExtra(EX_STATUS, 100007);
			return res;
		}
		String uname = mSpm.getCredential().userName;

		Set<String> filesInDb = new HashSet<>();
		Set<File> filesInDir = new HashSet<>();
		Set<AppFile> toDelete = new HashSet<>();

		File externalDir = CloakUtils.getDir(this, true);
		if ((externalDir != null) && (externalDir.isDirectory())) {
			File[] files = externalDir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile())
						filesInDir.add(f);
				}
			}
		}

		File internalDir = CloakUtils.getDir(this, false);
		// The internal directory is listed only when there is no external directory or it has a
		// different absolute path, so one directory is not scanned twice when both resolve to the
		// same place.
		if ((internalDir != null) && (
				((externalDir != null)
					&& (!externalDir.getAbsolutePath().equals(internalDir.getAbsolutePath())))
				|| (externalDir == null))) {
			File[] files = internalDir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile())
						filesInDir.add(f);
				}
			}
		}

		// Rows store paths as strings, so the disk side is reduced to absolute path strings for
		// comparison.
		Set<String> filePaths = new HashSet<>();
		for (File f : filesInDir) {
			filePaths.add(f.getAbsolutePath());
		}

		Cursor c = getContentResolver().query(AppFile.URI, null, "USER = ?", new String[] {uname}, null);
		if ((c != null) && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				AppFile af = AppFile.fromCursor(c);
				// The filesInDb check means only the first row for a path is kept; any later
				// duplicate row for the same path goes to toDelete.
				if (filePaths.contains(af.getPath()) && (!filesInDb.contains(af.getPath()))) {
					filesInDb.add(af.getPath());
				} else {
					toDelete.add(af);
				}
				c.moveToNext();
			}
			try {
				c.close();
			} catch (Exception ex) {}
		}

		if (!toDelete.isEmpty()) {
			StringBuilder b = new StringBuilder();
			for (AppFile af : toDelete) {
				if (b.length() > 0) {
					b.append(',');
				}
				b.append(af.getId());
			}
			// Produces a selection such as "_id IN (3,7)" from the numeric row ids, so no
			// selection arguments are needed.
			b.insert(0, "_id IN (").append(')');
			getContentResolver().delete(AppFile.URI, b.toString(), null);
		}
		for (File f : filesInDir) {
			if (!filesInDb.contains(f.getAbsolutePath())) {
				// Files with no matching surviving row are parsed and inserted, which also
				// rebuilds the rows that were just deleted as duplicates.
				readFile(f, false);
			}
		}

		res.putExtra(EX_STATUS, 0);
		return res;
	}

	/**
	 * Builds an AppFile for one file and inserts or updates its row keyed by PATH. For a .clk file
	 * the entry comes from the parsed cloak data, and the last embedded preview block is extracted
	 * as a thumbnail. For any other file a plain entry is made, and an image type gets a PNG
	 * thumbnail decoded from the file. For a directory, each child is processed recursively.
	 */
	private void readFile(File file, boolean replacePreview) {
		// Reads the credential before any other check, so callers must have a logged-in user;
		// listFiles, cloakFile and uncloakFile all call it only after using the credential
		// themselves.
		String uname = mSpm.getCredential().userName;

		if ((file == null) || (!file.exists()))
			return;

		if (file.isDirectory()) {
			File[] list = file.listFiles();
			if (list != null) {
				for (File f : list)
					readFile(f, replacePreview);
			}
		}

		AppFile af = null;
		String path = file.getPath();
		String name = file.getName();
		// Lower-casing with Locale.ENGLISH makes ".CLK" match as well and avoids locale-specific
		// case rules for the letter I.
		if (name.toLowerCase(Locale.ENGLISH).endsWith(".clk")) {
			try {
				CloakFile cf = CloakFileManager.getCloakData(file);
				String fileName = cf.getMetadata().name;
				af = new AppFile(uname, file, cf);
				// Whether a thumbnail is made depends on the original file name stored in the
				// metadata, while the thumbnail path is keyed by the .clk file's own name;
				// uncloakFile reports the same path through RES_PREVIEW_FILE.
				if (CloakUtils.isThumbFileType(fileName)) {
					if (cf.getPreviewList().size() > 0) {
						File f = new File(CloakUtils.getThumbsPath(this, name));
						// An existing thumbnail file is reused as it is, so the preview block is
						// copied out only the first time a .clk file is indexed.
						if (!f.exists()) {
							f.createNewFile();
							List<DataBlock> previews = cf.getPreviewList();
							// The preview list can hold several blocks and the last one is used.
							// Its start offset is skipped in a fresh stream over the .clk file,
							// and exactly its length in bytes is copied into the thumbnail file.
							DataBlock db = cf.getPreviewList().get(previews.size() - 1);
							FileInputStream fis = new FileInputStream(file);
							CloakFileManager.skipXBytes(fis, db.getStart());
							copyFile(fis, f, db.getLength());
							af.setPreview(f.getAbsolutePath());
							try {
								// Scaling is bounded at 300 by 300. A scaling failure is ignored,
								// so the row still points at the unscaled preview copied above.
								CloakUtils.scaleDownImage(this, f, 300, 300);
							} catch (Exception ex) {
								// ignore
							}
						} else {
							af.setPreview(f.getAbsolutePath());
						}
					}
				}
			} catch (Exception ex) {
				// will fail for text or invalid or unknown formats
				logger.warn("File : {}, could not be parsed | reason : {}", name, ex);
			}
		} else {
			// Files that are not .clk get an entry built from their own path, name, last-modified
			// time and length, with the current user name passed for both user fields.
			af = new AppFile(0L, path, false, name, uname, uname, file.lastModified(), file.length(), null, null);
			if (CloakUtils.isThumbFileType(path)) {
				File f = new File(CloakUtils.getThumbsPath(this, path));
				if (!f.exists()) {
					// The image is decoded sampled down toward 300 by 300 and saved as PNG, a
					// lossless format for which the quality argument has no effect. If decoding
					// returns null, compress throws, the catch logs it, and the entry is kept
					// without a preview.
					Bitmap bmp = ImageUtils.decodeSampledBitmapFromUri(this, FileUtils.getUri(new File(path)), 300, 300);
					BufferedOutputStream bos = null;
					try {
						bos = new BufferedOutputStream(new FileOutputStream(f));
						bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
						af.setPreview(f.getAbsolutePath());
					} catch (Exception ex) {
						logger.debug("Error while preparing thumbnail from image : ", ex);
					} finally {
						ResourceUtil.tryClose(bos);
					}
				} else {
					af.setPreview(f.getAbsolutePath());
				}
			}
		}
		if (af != null) {
			// Upsert keyed by PATH. A new path is inserted; an existing row is updated only when
			// the stored AppFile differs by equals, so re-reading an unchanged file writes
			// nothing.
			String selection = "PATH = ?";
			String[] selectionArgs = new String[] {af.getPath()};
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(AppFile.URI, null, selection, selectionArgs, null);
			if (c != null) {
				try {
					if (c.getCount() == 0) {
						cr.insert(AppFile.URI, af.toContentValues());
					} else {
						if (c.moveToFirst()) {
							AppFile oldaf = AppFile.fromCursor(c);
							if (!oldaf.equals(af)) {
								cr.update(AppFile.URI, af.toContentValues(), selection, selectionArgs);
							}
						}
					}
				} finally {
					c.close();
				}
			}
		}
	}

	@OpHandler("delete_message")
	public Intent deleteMessage(Intent intent) {
		Intent res = new Intent();

		DbMessageInfo info = intent.getParcelableExtra(Params.DeleteMessage.ID.name());
		logger.debug("Deleting message: {}", JsonUtil.toJsonString(info));
		List<String> ids = new LinkedList<>();
		ids.add(info.getMessageId());

		if (!TextUtils.isEmpty(info.getResponseTo())) {
			ids.add(info.getResponseTo());
		}

		logger.debug("Deleting message with ids: {}", JsonUtil.toJsonString(ids));

		// Statuses 1304 and 1301 after a failed delete still lead to removal of the local rows, as
		// the comment below explains.
		MessageProxy mp = mSpm.getMessageProxy();
		boolean ok = mp.delete(ids);
		if (!ok && ((mp.getLastStatus() == 1304)
			|| (mp.getLastStatus() == 1301))) {
			// If delete failed because msg doesn't exist in server, delete local copy.
			ok = true;
		}

		if (ok) {
			logger.debug("Message(s) successfully deleted from server. Removing local cache.");
			for (String id : ids) {
				getContentResolver().delete(DbMessageInfo.getUri(this), "id = ?", new String[] {id});
			}
		} else {
			logger.warn("Failed to delete messages. Status={}", mp.getLastStatusMessage());
		}

		// The reported status is always the proxy's last status, so a caller can see a nonzero
		// code even when the local rows were removed.
		res.putExtra(EX_STATUS, mp.getLastStatus());
		return res;
	}

	@OpHandler("send_response")
	public Intent sendResponse(Intent intent) {
		Intent res = new Intent();

		UserCredential uc = mSpm.getCredential();
		String me = uc.userName;
		DbMessageInfo info = intent.getParcelableExtra(Params.SendResponse.MESSAGE.name());
		boolean approved = intent.getBooleanExtra(Params.SendResponse.APPROVED.name(), false);

		String id = info.getDocId();

		if (approved) {

			// Try to fetch license from cache.
			String key = CacheKeys.getCloakLicense(me, id);
			License lic = TransactionCache.getCachedItem(this, me, key, License.class, 0L);
			// Only a license that did not come from the transaction cache is written back to it
			// later, and only once it has been found.
			boolean saveLicense = (lic == null);

			// Try to fetch license from accessKey.
			if (lic == null) {
				String ref = info.getLicAccessKey();
				CacheServiceProxy csp = mSpm.getCacheProxy();
				lic = csp.read(ref, License.class);
				// A cache-service failure is recorded but does not stop the lookup; the license
				// service is still tried and may overwrite this status with its own.
				if (csp.getLastStatus() != 0) {
					logger.warn("Cache client failed with status {}", csp.getLastStatusMessage());
					res.putExtra(EX_STATUS, csp.getLastStatus());
				}
			}

			if (lic == null) {
				CloakLicenseClient client = new CloakLicenseClient(mSpm);
				CloakLicenseCriteria c = new CloakLicenseCriteria();
				c.setRecipient(me);
				c.setResource(id);
				c.setInfoOnly(false);
				c.setOffset(0);
				c.setLimit(1);

				List<CloakLicenseInfo> licInfo = client.list(c);
				if (!CollectionUtil.isEmpty(licInfo)) {
					lic = licInfo.get(0).getLicense();
				}

				if (client.getLastStatus() != 0) {
					logger.warn("Cloak license client failed with status {}", client.getLastStatusMessage());
					res.putExtra(EX_STATUS, client.getLastStatus());
				}
			}

			if (lic == null) {
				// The generic not-found status is set only when no remote lookup left a status, so
				// the caller sees the more specific remote error when there was one.
				if (getStatus(res) == 0) {
					logger.warn("Unable to fetch license.");
					res.putExtra(EX_STATUS, 100012);
				}
			} else {

				if (saveLicense) {
					TransactionCache.putSmallStuffInCache(this, me, key, JsonUtil.toJsonString(lic));
				}

				CertificateServiceProxy csp = mSpm.getCertificateServiceProxy();
				Map<String, Certificate> map = new HashMap<>();
				List<String> members = new ArrayList<>();
				members.add(me);
				members.add(info.getSenName());
				// Fetches public certificates for both the current user and the requester. Status
				// 2007, the status under which cloakFile gathers invalid users, does not stop the
				// response here.
				getPublicCerts(csp, members, map);

				if ((csp.getLastStatus() != 0) && (csp.getLastStatus() != 2007)) {
					res.putExtra(EX_STATUS, csp.getLastStatus());
				} else {
					Certificate myPublicKey = map.get(me);
					Certificate recpPublicKey = map.get(info.getSenName());

					// unlock license -- get AES key
					LicenseCommand licenseCmd = new LicenseCommand();
					CryptoEngine ce = CryptoEngine.getInstance();
					licenseCmd.prepareToUnlock(lic, uc.getUserCertificate(), myPublicKey,
							uc.passphrase);
					DataObject obj;
					try {
						obj = ce.doCrypto(licenseCmd);
						if (obj == null) {
							res.putExtra(EX_STATUS, 100011);
							return res;
						}
					}catch(CryptoEngine.CryptoEngineException e) {
						logger.error("Error during license unlock : ", e);
						// delete cache item as it might be incorrect. We will fetch it again next time.
						TransactionCache.deleteCacheItems(this, me, key);
						e.printStackTrace();
						res.putExtra(EX_STATUS, 100011);
						return res;
					}

					// Create new license for recipient.
					LicenseCommand licenseCmd1 = new LicenseCommand();
					// The new license carries the key data taken from the unlocked license, with
					// full access rights. It is built for the requester's public certificate and
					// signed with the current user's certificate and passphrase.
					licenseCmd1.prepareToLock(License.LicenseType.KEY, id,
							recpPublicKey, uc.getUserCertificate(), uc.passphrase,
							null,
							null, AccessRights.full(), obj.getData());
					licenseCmd1.setCreatorUsername(me);
					licenseCmd1.setRecipientUsername(info.getSenName());
					licenseCmd1.setResourceName(info.getDocName());

					License newLicense = null;
					try {
						newLicense = ce.createLicense(licenseCmd1);
					} catch (CryptoEngine.CryptoEngineException e) {
						logger.error("Error during license creation : ", e);
						e.printStackTrace();
						res.putExtra(EX_STATUS, 100007);
						return res;
					}

					MessageInfo response = new MessageInfo();
					CloakParams params = new CloakParams();
					params.setLicense(newLicense);
					params.setDocumentId(id);
					params.setDocumentName(info.getDocName());
					params.setApproved(true);

					response.setType(MessageType.RES_CLK_LIC);
					response.setResponseTo(info.getMessageId());
					response.setParams(params);
					response.setRecipient(info.getSenName());
					response.setSender(uc.userName);

					MessageProxy mp = mSpm.getMessageProxy();
					mp.create(response);

					int status = mp.getLastStatus();
					// Statuses 0 and 1306 are both treated as sent. After 1304 the local copy of
					// the request is deleted instead of being marked.
					if ((status == 0) || (status == 1306)) {
						// If response is sent successfully, update the original message status.
						List<String> ids = new LinkedList<>();
						ids.add(info.getMessageId());
						updateMessages(ids, MessageStatus.RESPONDED);

						// Upload license to user's cloak license container
						CloakLicenseClient client = new CloakLicenseClient(mSpm);
						// A failed upload is only logged; the status returned is still the one
						// from sending the message.
						client.upload(newLicense);
						if (client.getLastStatus() != 0) {
							logger.warn("Failed to upload new license in message response. status={}",
								client.getLastStatusMessage());
						}
					} else if (status == 1304) {
						getContentResolver().delete(DbMessageInfo.getUri(this), "id = ?", new String[] {info.getMessageId()});
					}
					res.putExtra(EX_STATUS, status);
				}
			}
		} else {
			// Decline path: the response carries the document id and name with approved false and
			// no license, so the requester learns of the refusal.
			MessageInfo response = new MessageInfo();
			CloakParams params = new CloakParams();
			params.setDocumentId(id);
			params.setDocumentName(info.getDocName());
			params.setApproved(false);
			response.setType(MessageType.RES_CLK_LIC);
			response.setResponseTo(info.getMessageId());
			response.setParams(params);
			response.setRecipient(info.getSenName());
			response.setSender(uc.userName);

			MessageProxy mp = mSpm.getMessageProxy();
			mp.create(response);

			int status = mp.getLastStatus();
			if ((status == 0) || (status == 1306)) {
				// If response is sent successfully, update the original message status.
				List<String> ids = new LinkedList<>();
				ids.add(info.getMessageId());
				updateMessages(ids, MessageStatus.RESPONDED);
			} else if (status == 1304) {
				getContentResolver().delete(DbMessageInfo.getUri(this), "id = ?", new String[] {info.getMessageId()});
			}
			res.putExtra(EX_STATUS, status);
		}

		return res;
	}
	
	@OpHandler("cloak_text")
	public Intent cloakTextFile(Intent intent){
		String fileName = intent.getStringExtra(Params.Cloak.NAME.name());
		String fileData = intent.getStringExtra(Params.Cloak.TEXT.name());
		File temp = CloakUtils.createNewFile(this, fileName, ".txt");
		if (temp == null) {
			return new Intent().putExtra(EX_STATUS, 100008);
		}
		BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(temp));
            writer.write(fileData);
        } catch (Exception e) {
            e.printStackTrace();
            return new Intent().putExtra(EX_STATUS, 100008);
        } finally {
            if (writer != null) {
            	try {
            		writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
	    
        // Once file is written and closed properly, cloak it.
	    intent.setData(FileUtils.getUri(temp));
		Intent result = cloakFile(intent);

		if (result.getIntExtra(EX_STATUS, 0) == 0) {
			// Remove temp file in case of success.
			if (!temp.delete()) {
				logger.warn("Failed to delete temp file: {}", temp.getName());
			}
		}

		return result;
	}
	
	@OpHandler("cloak_file")
	public Intent cloakFile(Intent intent) {
		Intent res = new Intent();
		Uri uri = intent.getData();
		String name = intent.getStringExtra(Params.Cloak.NAME.name());
		boolean share = intent.getBooleanExtra(Params.Cloak.SHARE.name(), false);
		ArrayList<String> recipients = intent.getStringArrayListExtra(Params.Cloak.RECIPIENTS.name());
		String preview = intent.getStringExtra(Params.Cloak.PATH.name());

		logger.debug("Preview at: {}", preview);
		// The preview path is echoed in the result before any work, so the caller gets it back
		// even when cloaking fails.
		if (preview != null) {
			res.putExtra(com.belvivik.cloak.utils.Constants.EX_PREVIEW_FILE, preview);
		}

		logger.debug("Cloaking file: uri={}, name={}, share={}, recipients={}", uri, name, share, JsonUtil.toJsonString(recipients));

		CloakFileManager cfm = new CloakFileManager(this);
		// Content URIs are read as a stream because they may have no file path; any other scheme
		// is turned into a File.
		boolean isContentScheme = (uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("content"));

		File src = null;
		InputStream sourceStream = null;
		String ext;
		if (!isContentScheme) {
			src = FileUtils.getFile(uri);
			String path;
			try {
				// getRealPathFromURI may throw, in which case the path from FileUtils is used. An
				// empty real path keeps the FileUtils file. If that file does not exist, a last
				// attempt builds a File from the URI string; File(URI) rejects anything that is
				// not an absolute file URI, and that is reported as a failure status.
				path = Utils.getRealPathFromURI(this, uri);
			} catch (Exception ex) {
				path = src.getPath();
			}
			if (!TextUtils.isEmpty(path))
				src = new File(path);

			if (!src.exists()) {
				try {
					// Try to resolve the file from the URI itself.
					src = new File(new URI(uri.toString()));
				} catch (Exception ex) {
					res.putExtra(EX_STATUS, 100008);
					return res;
				}
			}
			ext = FileUtils.getExtension(path);
		} else {
			try {
				sourceStream = getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				res.putExtra(EX_STATUS, 100008);
				e.printStackTrace();
				return res;
			}
			// Without a NAME extra, the last path segment becomes the name after dropping one
			// trailing slash, so "/a/b/report.pdf/" yields "report.pdf"; "file" is the final
			// default.
			if (TextUtils.isEmpty(name)) {
				name = Utils.getRealPathFromURI(this, uri);
				if (name != null) {
					// sometimes the name ends with '/'.
					if (name.endsWith("/"))
						name = name.substring(0, name.length() - 1);
					if (name.contains("/"))
						name = name.substring(name.lastIndexOf('/') + 1);
				}
			}
			if (TextUtils.isEmpty(name))
				name = "file";

			String type = getContentResolver().getType(uri);
			// MimeTypeMap returns the extension without a dot, so the dot is added here;
			// "image/png" gives ".png".
			ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
			if (ext != null)
				ext = "." + ext;
		}

		// The destination is named before the extension is appended. With NAME "report" and a PDF
		// source, the output is "report.clk", and "report.pdf" is the name passed into the cloak
		// data.
		File dest = CloakUtils.createFile(this, name+".clk");
		if (dest == null) {
			logger.warn("Unable to create destination file.");
			// The early return skips the finally block further down, so the content stream is
			// closed here.
			ResourceUtil.tryClose(sourceStream);
			res.putExtra(EX_STATUS, 100008);
			return res;
		}

		if (!TextUtils.isEmpty(ext)) {
			name += ext;
		}

		String uname = mSpm.getCredential().userName;

		Map<String, Certificate> certs = new LinkedHashMap<>();

		// In all cases add self.
		if ((recipients == null) || (!recipients.contains(uname))) {
			if (recipients == null)
				recipients = new ArrayList<>();
			recipients.add(uname); // add self to recipients.
		}

		CertificateServiceProxy csp = mSpm.getCertificateServiceProxy();

		Set<String> invSet = new HashSet<>();

		// certs is a LinkedHashMap, so licenses follow recipient order. invalid lists users with
		// no certificate. Any status other than 0 or 2007 aborts, and only under 2007 are the
		// invalid users collected in invSet.
		List<String> invalid = getPublicCerts(csp, recipients, certs);
		if ((csp.getLastStatus() != 0) && (csp.getLastStatus() != 2007)) {
			res.putExtra(EX_STATUS, csp.getLastStatus());
			return res;
		}
		if (csp.getLastStatus() == 2007) {
			invSet.addAll(invalid);
		}

		// For invalid users auto register
		UserRegistrationProxy urp = mSpm.getRegistrationProxy();
		// Each user without a certificate is auto-registered, and a successful registration
		// removes them from invSet. If anyone is still left, the result lists them in
		// INVALID_USERS with the certificate status and nothing is cloaked. For example,
		// recipients [u1, u2, self] with u2 lacking a certificate gives status 2007; if u2
		// registers, certificates are fetched again for u2.
		Iterator<String> it = invalid.iterator();
		while (it.hasNext()) {
			String toRegUser = it.next();
			urp.register(UserRegistrationInfo.ServiceType.CLOAK, toRegUser, null, false, null);
			if (urp.getLastStatus() == 0) {
				invSet.remove(toRegUser);
			}
		}
		if (invSet.size() > 0) {
			res.putExtra(Params.Cloak.INVALID_USERS.name(), new ArrayList<>(invSet));
			res.putExtra(EX_STATUS, csp.getLastStatus());
			return res;
		}
		if (invalid.size() > 0) {
			// Add recipient after registration pass.
			getPublicCerts(csp, invalid, certs);
			if (csp.getLastStatus() != 0) {
				res.putExtra(EX_STATUS, csp.getLastStatus());
				return res;
			}
		}
		
		CloakFile data;
		try {
			// Check if src is clk file
			if ((src != null) && (src.getPath().endsWith(".clk"))) {
				data = null;
				try {
					data = CloakFileManager.getCloakData(src);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					res.putExtra(EX_STATUS, 100007);
				} catch (CloakObjectException e) {
					e.printStackTrace();
					res.putExtra(EX_STATUS, 3014);
				} catch (IOException e) {
					e.printStackTrace();
					res.putExtra(EX_STATUS, 100008);
				}
				// Each catch above sets its own status and leaves data null, and this return
				// reports that status.
				if (data == null)
					return res; // If status is not success, return.
				CloakMetadata md = data.getMetadata();
				Certificate myPublicCert = certs.get(uname);

				License myLicense = null;
				List<License> licenses = data.getLicenses();
				if (licenses != null) {
					Iterator<License> itr = licenses.iterator();
					while (itr.hasNext()) {
						License license = itr.next();
						if (license.getRecipientUsername().equals(uname)) {
							myLicense = license;
						}
						certs.remove(license.getRecipientUsername());
					}
				}
				// When every requested recipient already holds a license, nothing is written, but
				// the result is still success with dest as DEST.
				if (certs.size() > 0) {
					cfm.addLicenses(dest, md, myLicense, myPublicCert, certs);
				}
				res.putExtra(Params.Cloak.DEST.name(), dest.getPath());
				res.putExtra(EX_STATUS, 0);
			} else {
				if (isContentScheme && (sourceStream != null)) {
					cfm.cloakStream(sourceStream, new RandomAccessFile(dest, "rw"), name, certs);
				} else {
					cfm.cloakFile(src, dest, name, certs);
				}

				// The preview block is appended at the current end of dest, after the cloaked
				// content. Afterwards the image file itself is replaced by the square, logo-marked
				// version from modifyPreviewFile.
				if (preview != null) {
					File previewFile = new File(preview);
					RandomAccessFile raf = new RandomAccessFile(dest, "rw");
					logger.info("Writing preview to dest: {}, offset={}", dest.getAbsolutePath(), raf.length());
					raf.seek(raf.length());
					CloakFile.writePreviewToFile(raf, previewFile);
					ResourceUtil.tryClose(raf);

					// Combine cloak logo with preview.
					modifyPreviewFile(previewFile);
				}

				res.putExtra(EX_STATUS, 0);
				// Indexing runs before the result is returned. readFile takes the last preview
				// block, which is the one just appended.
				readFile(dest, true);

				res.putExtra(Params.Cloak.SHARE.name(), share);
				res.putExtra(Params.Cloak.DEST.name(), dest.getPath());
			}
		} catch (CryptoEngine.CryptoEngineException e) {
			logger.warn("Failed to cloak.", e);
			res.putExtra(EX_STATUS, 1013);
		} catch (CloakObjectException e) {
			logger.warn("Failed to cloak.", e);
			res.putExtra(EX_STATUS, 100007);
		} catch (IOException e) {
			logger.warn("Failed to cloak.", e);
			res.putExtra(EX_STATUS, 100008);
		} finally {
			ResourceUtil.tryClose(sourceStream);
		}

		// Only after a successful cloak are the licenses created by this CloakFileManager uploaded
		// and reported as CLOAK events. Failures in either call are logged and do not change the
		// returned status.
		if (getStatus(res) == 0) {
			List<License> licenses = cfm.getCreatedLicenses();
			if (!CollectionUtil.isEmpty(licenses)) {
				CloakLicenseClient client = new CloakLicenseClient(mSpm);
				client.upload(licenses);
				if (client.getLastStatus() == 0) {
					logger.info("Successfully uploaded cloak licenses: {}", licenses.size());
				} else {
					logger.warn("Failed to upload cloak licenses. status={}", client.getLastStatusMessage());
				}

				CloakEventClient eventClient = new CloakEventClient(mSpm);
				if (eventClient.post(CloakEventType.CLOAK, licenses)) {
					logger.debug("Successfully posted cloak events.");
				} else {
					logger.warn("Failed to post cloak events. status={}", eventClient.getLastStatusMessage());
				}
			}
		}

		return res;
	}

	/**
	 * Crops the preview image to a centred square whose side is the shorter dimension, draws the
	 * cloak logo in the bottom-right corner, and overwrites the same file with the result as PNG.
	 * For example, an 800 by 600 preview gives min 600, a crop starting at x=100 and y=0, and a
	 * logoSize of 150 placed at (450, 450).
	 */
	private void modifyPreviewFile(File previewFile) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap preview = BitmapFactory.decodeFile(previewFile.getAbsolutePath(), options);

		int height = options.outHeight;
        int width = options.outWidth;
        int min = Math.min(height, width);
		int logoSize = min / 4;

		// Prepare cloak logo
		BitmapFactory.Options logoOptions = new BitmapFactory.Options();
		// The first decode reads only the logo's bounds. From them
		// ImageUtils.calculateInSampleSize picks a sample size for the logoSize target, and the
		// second decode below loads the pixels at that size.
		logoOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(getResources(), R.drawable.cloak_logo, logoOptions);
		logoOptions.inSampleSize = ImageUtils.calculateInSampleSize(logoOptions, logoSize, logoSize);
		// inBitmap reuse exists only from API level 11, so the reuse options are added only there.
		if (Build.VERSION.SDK_INT >= 11) {
			ImageUtils.addInBitmapOptions(logoOptions);
		}

		logoOptions.inJustDecodeBounds = false;
		Bitmap cloakLogo = BitmapFactory.decodeResource(getResources(), R.drawable.cloak_logo, logoOptions);

		// combine cloak logo with preview.
		Bitmap cs = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(cs);
		Bitmap cropped = Bitmap.createBitmap(preview, width / 2 - min / 2, height / 2 - min / 2, min, min);
		comboImage.drawBitmap(cropped, new Matrix(), null);

		comboImage.drawBitmap(cloakLogo, min - logoSize, min - logoSize, null);

		// The crop, logo and source bitmaps are recycled once drawn, and cs once written, to
		// release their pixel memory early.
		cropped.recycle();
		cloakLogo.recycle();
		preview.recycle();

		OutputStream os = null;
		try {
			os = new FileOutputStream(previewFile);
			cs.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			logger.error("combineImages", "problem combining images", e);
		}
		cs.recycle();
		ResourceUtil.tryClose(os);

	}

	/**
	 * Looks up each user's public certificate in the TransactionCache under the current user, and
	 * otherwise asks the server for a public-key-only certificate. Found certificates go into
	 * certs and users without one are returned. A null server result ends the loop early with the
	 * list built so far, so callers read csp.getLastStatus() to tell a lookup failure apart.
	 * Certificates fetched from the server are not written to the cache here.
	 */
	private List<String> getPublicCerts(CertificateServiceProxy csp, List<String> toProcess, Map<String, Certificate> certs) {
		ArrayList<String> invalid = new ArrayList<>();

		Certificate cert;
		Iterator<String> it = toProcess.iterator();
		while (it.hasNext()){
			String user = it.next();
			cert = TransactionCache.getCachedItem(this, mSpm.getCredential().userName, CacheKeys.getPublicCertCacheKey(user), Certificate.class, 0L);
			if (cert != null) {
				logger.debug("Certificate from db for {}, id : {}", user, cert.getId());
			}
			if (cert == null) {
				GetCloakCertificateRequest req = new GetCloakCertificateRequest();
				req.setUser(user);
				req.setPublicKeyOnly(true);
				GetCloakCertificateResult rc = csp.getCloakCertificate(req);
				if (rc == null) {
					return invalid;
				}
				cert = rc.getPublicCertificate();
				if (cert != null) {
					logger.debug("Certificate for {}, id : {}", user, cert.getId());
				}
			}

			if (cert == null) {
				invalid.add(user);
			} else {
				certs.put(user, cert);
			}
		}
		return invalid;
	}

	@OpHandler("uncloak_file")
	public Intent uncloakFile(Intent intent) {
		Intent res = new Intent();

		UserCredential uc = mSpm.getCredential();
		String me = uc.userName;
		Uri uri = intent.getData();
		if (TextUtils.isEmpty(me) || (uri == null)) {
			logger.warn("Current user not found or uri is null.");
			res.putExtra(EX_STATUS, 100002);
			return res;
		}
		// The request URI is echoed so the caller can match this result to its request.
		res.putExtra(Params.Uncloak.RES_URI.name(), uri);

		File dir = CloakUtils.getDir(this);
		if ((dir == null) || (!dir.exists()) || (!dir.isDirectory())) {
			logger.warn("Failed to get files directory.");
			res.putExtra(EX_STATUS, 100008);
			return res;
		}

		// If recipient or backup folder has the file, do not copy, simply
		// uncloak.
		boolean isContentScheme = (uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("content"));
		boolean copy = isContentScheme;

		File src = null;
		if (!isContentScheme) {
			src = FileUtils.getFile(uri);
			String path;
			try {
				path = Utils.getRealPathFromURI(this, uri);
			} catch (Exception ex) {
				path = src.getAbsolutePath();
			}

			if (!TextUtils.isEmpty(path))
				src = new File(path);

			// Paths that do not end in .clk, compared case-insensitively, are rejected before any
			// parsing.
			if (TextUtils.isEmpty(path) || !path.toLowerCase(Locale.ENGLISH).endsWith(".clk")) {
				res.putExtra(EX_STATUS, 100002);
				return res;
			}

			String userPath = dir.getAbsolutePath();
			File pubDir = CloakUtils.getDir(this, true);
			String pubUserPath = (pubDir == null) ? null : pubDir.getAbsolutePath();

			// The check is a plain prefix test. If the private directory is "/d/u", then
			// "/d/u/doc.clk" is uncloaked in place, while "/sdcard/doc.clk" is copied in first.
			copy = !(path.startsWith(userPath) || ((pubUserPath != null) && path.startsWith(pubUserPath)));
		}

		CloakFileManager cfm = new CloakFileManager(this);
		CloakFile data = null;
		try {
			if (isContentScheme) {
				data = CloakFileManager.getCloakData(getContentResolver().openInputStream(uri));
			} else {
				data = CloakFileManager.getCloakData(src);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			res.putExtra(EX_STATUS, 100007);
		} catch (CloakFileNotSupportedException e) {
			e.printStackTrace();
			res.putExtra(EX_STATUS, 100030);
			return res;
		} catch (CloakObjectException e) {
			e.printStackTrace();
			res.putExtra(EX_STATUS, 100031);
			return res;
		} catch (IOException e) {
			e.printStackTrace();
			res.putExtra(EX_STATUS, 100007);
			return res;
		}
		if (data != null) {
			CloakMetadata md = data.getMetadata();

			File cloakedFile = src;
			// The copy takes the metadata name minus its last extension plus ".clk", so
			// "photo.jpg" becomes "photo.clk". ContentResolver.openInputStream also accepts file
			// URIs, so both URI kinds are copied the same way. From here on the copy is used and
			// its path is returned in PATH.
			if (copy) {
				String fname = md.name;
				int dotIndex = fname.lastIndexOf('.');
				if (dotIndex != -1) {
					fname = fname.substring(0, dotIndex);
				}
				File dest = CloakUtils.createNewFile(this, fname, ".clk");
				if (dest == null) {
					logger.warn("Unable to create new file.");
					res.putExtra(EX_STATUS, 100008);
					return res;
				}
				try {
					dest.createNewFile();
					copyFile(getContentResolver().openInputStream(uri), dest);
					cloakedFile = dest;

					readFile(cloakedFile, true);
					res.putExtra(Params.Uncloak.PATH.name(), dest.getAbsolutePath());
				} catch (Exception ex) {
					res.putExtra(EX_STATUS, 100008);
					ex.printStackTrace();
					return res;
				}
			}

			// Set preview information
			res.putExtra(Params.Uncloak.RES_HAS_PREVIEW.name(), data.getPreviewList() != null
					&& data.getPreviewList().size() > 0);
			// Same thumbnail path that readFile builds from the .clk file's name, so the caller
			// can show the preview readFile extracted.
			res.putExtra(Params.Uncloak.RES_PREVIEW_FILE.name(), CloakUtils.getThumbsPath(this, cloakedFile.getName()));

			// If the file has no license for me, look in the transaction cache, then the license
			// service, then the cache service; otherwise the caller can ask the owner for one.
			String owner = md.creator;

			// Get license if any.
			List<License> licenses = data.getLicenses();
			License mine = null;
			License creator = null;
			boolean licenseInFile = false;
			// One pass finds both the current user's license and the owner's license, comparing
			// names case-insensitively and stopping once both are found. The owner's license is
			// kept for the request path below.
			if (licenses != null) {
				Iterator<License> it = licenses.iterator();
				while (it.hasNext()) {
					License license = it.next();
					if (license.getRecipientUsername().equalsIgnoreCase(me)) {
						mine = license;
						licenseInFile = true;
					}
					if (license.getRecipientUsername().equalsIgnoreCase(owner)) {
						creator = license;
					}
					if ((mine != null) && (creator != null))
						break;
				}
			}

			if (mine == null) {
				// Check in TransactionCache
				String key = CacheKeys.getCloakLicense(me, md.id);
				mine = TransactionCache.getCachedItem(this, me, key, License.class, 0L);

				// stat keeps the first nonzero remote status: a license-service failure is
				// preferred over a later cache-service status.
				int stat = 0;
				if (mine == null) {
					// check the server
					CloakLicenseCriteria criteria = new CloakLicenseCriteria();
					criteria.setRecipient(me);
					criteria.setResource(md.id);
					criteria.setOffset(0);
					criteria.setLimit(1);
					criteria.setInfoOnly(false);
					CloakLicenseClient licenseClient = new CloakLicenseClient(mSpm);
					List<CloakLicenseInfo> info = licenseClient.list(criteria);
					if (info == null) {
						logger.warn("Failed to query cloak license service. status={}", licenseClient.getLastStatusMessage());
					} else if (info.size() == 0) {
						logger.debug("No license returned from cloak license service.");
					} else {
						mine = info.get(0).getLicense();
					}
					stat = licenseClient.getLastStatus();
				}

				if (mine == null) {
					// check cache
					String accessCode = CloakUtils.getAccessCode(me, md.id);
					// Without an access code the cache service cannot be asked, so the method
					// stops with a failure status.
					if (TextUtils.isEmpty(accessCode)) {
						logger.warn("Unable to get access code from metadata.");
						res.putExtra(EX_STATUS, 100007);
						return res;
					}

					CacheServiceProxy csp = mSpm.getCacheProxy();
					mine = csp.read(accessCode, License.class);
					stat = (stat == 0) ? csp.getLastStatus() : stat;
				}

				// A missing license after a remote error returns that error. A missing license
				// with no error falls through to the request-license result below.
				if ((mine == null) && (stat != 0)) {
					res.putExtra(EX_STATUS, stat);
					return res;
				}

				if (mine != null) {
					// write to transaction cache.
					TransactionCache.putSmallStuffInCache(this, me, key, JsonUtil.toJsonString(mine));
				}
			}

			if (mine == null) {
				// Set license information which can be used by caller to present to user
				// for sending license request
				res.putExtra(EX_STATUS, 100012);
				res.putExtra(Params.Uncloak.RES_CREATOR_LICENSE.name(), JsonUtil.toJsonString(creator));
				res.putExtra(Params.Uncloak.RES_CREATOR_UNAME.name(), owner);
			} else {
				// A license read from the file names its own creator, whose certificate is used. A
				// license fetched elsewhere uses the document owner from the metadata.
				String whosPublicCert = licenseInFile ? mine.getCreatorUsername() : owner;
				Certificate creatorCert = TransactionCache.getCachedItem(this, mSpm.getCredential().userName,
						CacheKeys.getPublicCertCacheKey(whosPublicCert), Certificate.class, 0L);
				CertificateServiceProxy csp = mSpm.getCertificateServiceProxy();
				if (creatorCert == null) {
					GetCloakCertificateRequest req = new GetCloakCertificateRequest();
					req.setUser(whosPublicCert);
					req.setPublicKeyOnly(true);
					GetCloakCertificateResult rc = csp.getCloakCertificate(req);
					if ((rc == null) || (rc.getPublicCertificate() == null)) {
						res.putExtra(EX_STATUS, csp.getLastStatus());
						return res;
					}
					creatorCert = rc.getPublicCertificate();
				}

				int status = 0;
				try {
					String destFolder = dir.getAbsolutePath();
					cfm.uncloakFile(cloakedFile, destFolder, creatorCert, mine);
					// A license fetched from outside the file is appended to the .clk, so later
					// uncloaks find it in the file. If the file cannot be opened, this is only
					// printed and the uncloak still counts as done.
					if (!licenseInFile) {
						RandomAccessFile raf = null;
						try {
							raf = new RandomAccessFile(cloakedFile, "rw");
							raf.seek(raf.length());
							// Append license to file
							CloakFile.writeLicenseToFile(raf, mine);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							ResourceUtil.tryClose(raf);
						}
					}
					String filename = md.name;
					// The output path is rebuilt from the directory and the metadata name, adding
					// a separator only when the directory lacks one, and is used for indexing and
					// for PATH.
					String destPath;
					if (destFolder.endsWith("\\") || destFolder.endsWith("/"))
						destPath = destFolder + filename;
					else
						destPath = destFolder + File.separator + filename;
					readFile(new File(destPath), true);
					res.putExtra(Params.Uncloak.PATH.name(), destPath);
					res.putExtra(EX_STATUS, 0);
				} catch (CloakObjectException e) {
					status = 100002;
					e.printStackTrace();
				} catch (CryptoEngine.CryptoEngineException e) {
					status = 1012;
					e.printStackTrace();
				} catch (IOException e) {
					status = 100008;
					e.printStackTrace();
				} finally {
					// The finally always writes status, which is still 0 when no exception
					// occurred and an error code otherwise.
					res.putExtra(EX_STATUS, status);
				}

				// Post Uncloak Event
				CloakEventClient eventClient = new CloakEventClient(mSpm);
				// The UNCLOAK event is posted whether or not decryption succeeded, and its failure
				// is only logged.
				if (eventClient.post(CloakEventType.UNCLOAK, mine)) {
					logger.debug("Successfully posted uncloak events.");
				} else {
					logger.warn("Failed to post uncloak events. status={}", eventClient.getLastStatusMessage());
				}
			}
		}

		return res;
	}

	/**
	 * Copies the whole input. It passes -1 as the limit, while readFile passes a preview block's
	 * length to the overload below.
	 */
	private void copyFile(InputStream input, File dest) throws IOException {
		copyFile(input, dest, -1L);
	}

	/**
	 * Buffers both sides and flushes before closing. Closing the wrapping BufferedInputStream also
	 * closes the caller's stream, so callers must not reuse it.
	 */
	private void copyFile(InputStream input, File dest, long limit) throws IOException {
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = new BufferedInputStream(input);
			fos = new BufferedOutputStream(new FileOutputStream(dest));
			CloakFileManager.copyToOutputStream(fis, fos, limit);
		} finally {
			if (fos != null) {
				try {
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ResourceUtil.tryCloseAll(fis, fos);
		}
	}

	@Override
	@OpHandler("login")
	public @NonNull Intent doLogin(@NonNull Intent intent) {
		FlurryAgent.logEvent("evt_sign_in");

		Intent res = super.doLogin(intent);
		int stat = res.getIntExtra(EX_STATUS, 100007);
		String uname = ServiceProxyManager.getInstance(this).getCredential().getUserName();
		if ((stat == 0) && !TextUtils.isEmpty(uname)) {
			FlurryAgent.setUserId(uname);
			setupFileListener();
		}
		return res;
	}

	@Override
	@OpHandler("change_password")
	public @NonNull Intent changePassword(@NonNull Intent intent) {
		Intent res = super.changePassword(intent);

		int status = getStatus(res);
		FlurryAgent.logEvent("evt_change_password",
				new FlurryEvents.EventParams().addParam("status", StatusCode.toString(status)).getParams());

		return res;
	}

	@Override
	@OpHandler("logout")
	public Intent doLogout(Intent intent) {
		Intent res = super.doLogout(intent);
		stopMonitors();
		MessageHelper.tearDown();
		return res;
	}

	@OpHandler("create_certificate")
	public Intent createCert(Intent intent) {
		Intent res = new Intent();

		boolean belvivik = intent.getBooleanExtra(Params.CreateCert.STORE_WITH_BELVIVIK.name(), true);
		boolean dropbox = intent.getBooleanExtra(Params.CreateCert.STORE_WITH_DROPBOX.name(), false);
		boolean box = intent.getBooleanExtra(Params.CreateCert.STORE_WITH_BOX.name(), false);

		logger.debug("Creating cloak cert: belvivik={}, dropbox={}, box={}", belvivik, dropbox, box);

		int status = CommonAuthenticator.getInstance(this).createCloakCertificate(belvivik);
		logger.debug("Create cert result: {}", StatusCode.toString(status));
		res.putExtra(EX_STATUS, status);

		if (status == 0) {
			StringBuilder b = new StringBuilder();
			if (belvivik) {
				b.append("C");
			}
			if (dropbox) {
				b.append("D");
			}
			if (box) {
				b.append("B");
			}

			UserInfo userInfo = new UserInfo();
			UserCredential uc = mSpm.getCredential();
			userInfo.setUsername(uc.userName);
			UserProfileInfo profile = new UserProfileInfo();
			profile.cloakKeyLocation = b.toString();
			userInfo.setProfile(profile);

			UserServiceProxy client = mSpm.getUserServiceProxy();
			if (!client.updateUser(userInfo)) {
				logger.warn("Failed to update key location after cert creation.");
			}
		}

		return res;
	}

	@OpHandler("upload_dropbox")
	public Intent uploadDropbox(Intent intent) {
		Intent res = new Intent();
		String name = intent.getStringExtra(Params.UploadDropbox.PATH.name());
		File file = CloakUtils.createFile(this, name + ".clk");

		UserCredential ucs = mSpm.getCredential();

		AppKeyPair appKeyPair = new AppKeyPair(UserPreferences.Dropbox.getAppKey(), UserPreferences.Dropbox.getAppSecret());

		// Preferences are per user, so each account keeps its own stored Dropbox token pair.
		SharedPreferences prefs = getSharedPreferences(UserPreferences.getPrefsName(ucs.userName), Context.MODE_PRIVATE);
		String key = prefs.getString("DB_ACCESS_KEY", null);
		String secret = prefs.getString("DB_ACCESS_SECRET", null);

		if ((key == null) || (secret == null)) {
			res.putExtra(EX_STATUS, 10001);
		} else {
			AccessTokenPair accessToken = new AccessTokenPair(key, secret);
			AndroidAuthSession session = new AndroidAuthSession(appKeyPair, UserPreferences.Dropbox.ACCESS_TYPE, accessToken);
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<>(session);
			boolean linked = session.isLinked();

			if (!linked) {
				res.putExtra(EX_STATUS, 10001);
			} else {
				try {
					InputStream is = new FileInputStream(file);
					String path = "/Shared Files/" + name + ".clk";
					api.putFile(path, is, file.length(), null, null);
					DropboxAPI.DropboxLink link = api.share(path);
					res.putExtra(Params.UploadDropbox.RES_URL.name(), link.url);
					res.putExtra(EX_STATUS, 0);
					logger.info("File uploaded to Dropbox");
				} catch (DropboxException e) {
					e.printStackTrace();
					logger.info("File upload to Dropbox failed : {}", e);
					res.putExtra(EX_STATUS, 10003);
					res.putExtra(EX_ERR_MSG, e.getMessage());
				} catch (FileNotFoundException e) {
					res.putExtra(EX_STATUS, 100008);
					e.printStackTrace();
				}
			}
		}

		return res;
	}

	@OpHandler("backup_dropbox")
	public Intent backupDropbox(Intent intent) {
		Intent res = new Intent();
		UserCredential ucs = mSpm.getCredential();
		Certificate uc = ucs.getUserCertificate();

		AppKeyPair appKeyPair = new AppKeyPair(UserPreferences.Dropbox.getAppKey(), UserPreferences.Dropbox.getAppSecret());
		SharedPreferences prefs = getSharedPreferences(UserPreferences.getPrefsName(ucs.userName), Context.MODE_PRIVATE);
		String key = prefs.getString("DB_ACCESS_KEY", null);
		String secret = prefs.getString("DB_ACCESS_SECRET", null);

		if ((key == null) || (secret == null)) {
			res.putExtra(EX_STATUS, 10001);
		} else {
			AccessTokenPair accessToken = new AccessTokenPair(key, secret);
			AndroidAuthSession session = new AndroidAuthSession(appKeyPair, UserPreferences.Dropbox.ACCESS_TYPE, accessToken);
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<>(session);
			boolean linked = session.isLinked();
			if (!linked) {
				res.putExtra(EX_STATUS, 10001);
			} else {
				UserPreferences.BackupObj obj = new UserPreferences.BackupObj();
				obj.certificate = uc;

				// getBytes uses the platform default charset, while readFully decodes as UTF-8
				// when recovering.
				byte[] bytes = JsonUtil.toJsonString(obj).getBytes();
				InputStream is = new ByteArrayInputStream(bytes);
				try {
					api.putFile("/Login/" + UserPreferences.getCertFileName(ucs.userName), is,
							bytes.length, null, null);
					res.putExtra(EX_STATUS, 0);
					logger.info("Certificate backed up to Dropbox");
				} catch (DropboxException e) {
					e.printStackTrace();
					logger.info("Certificate back up to Dropbox failed : {}", e);
					res.putExtra(EX_STATUS, 10003);
					res.putExtra(EX_ERR_MSG, e.getMessage());
				}
			}
		}

		return res;
	}

	@OpHandler("backup_box")
	public Intent backupBox(Intent intent) {
		Intent res = new Intent();
		UserCredential ucs = mSpm.getCredential();
		Certificate uc = ucs.getUserCertificate();
		if (uc == null) {
			logger.warn("No certificate to backup?");
			res.putExtra(EX_STATUS, 100007);
		} else {
			UserPreferences.BackupObj obj = new UserPreferences.BackupObj();
			obj.certificate = uc;

			byte[] bytes = JsonUtil.toJsonString(obj).getBytes();
			InputStream is = new ByteArrayInputStream(bytes);
			logger.debug("Uploading stream of size {}", bytes.length);
			if (!BoxSessionHelper.getInstance(this).isSignedIn()) {
				logger.warn("Box not signed in.");
				res.putExtra(EX_STATUS, 10002);
			} else {
				try {
					AbstractFolder login = StorageItemFactory.getFolder(this, "box");
					login.setPath("/belvivik/Login");
					if (!login.create()) {
						logger.warn("Failed to create folder at /belvivik/Login.");
						res.putExtra(EX_STATUS, 10004);
					}
					else {
						String filename = UserPreferences.getCertFileName(ucs.userName);
						AbstractFile file = StorageItemFactory.getFile(this, "box", login);
						file.setName(filename);
						if (!file.upload(is)) {
							logger.warn("Failed to upload file at /belvivik/Login/{}.", filename);
							res.putExtra(EX_STATUS, 10004);
						}
						else {
							logger.info("Certificate successfully backed up.");
							res.putExtra(EX_STATUS, 0);
						}
					}
				} catch (Exception e) {
					logger.warn("Failed to process box content.", e);
					res.putExtra(EX_STATUS, 10004);
					res.putExtra(EX_ERR_MSG, e.getMessage());
				}
			}
		}
		return res;
	}

	/**
	 * Reads the stream to its end in 50 KiB chunks and decodes the bytes as UTF-8; a null stream
	 * gives null. The caller keeps the stream, which is not closed here.
	 */
	private String readFully(InputStream is) throws IOException {
		if (is != null) {
			int bufSize = 50 * 1024;
			ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[bufSize];
			int read;
			while ((read = bis.read(buffer, 0, bufSize)) != -1) {
				out.write(buffer, 0, read);
			}
			return new String(out.toByteArray(), "UTF-8");
		}
		return null;
	}

	@OpHandler("recover_certificat")
	public Intent recoverCertificate(Intent intent) {
		Intent res = new Intent();

		boolean dropbox = intent.getBooleanExtra(Params.RecoverCert.DROPBOX.name(), false);
		boolean box = intent.getBooleanExtra(Params.RecoverCert.BOX.name(), false);
		UserCredential uc = mSpm.getCredential();
		String filename = UserPreferences.getCertFileName(uc.userName);
		logger.debug("Looking for file {}", filename);

		String certJson = null;
		if (dropbox) {
			AppKeyPair appKeyPair = new AppKeyPair(UserPreferences.Dropbox.getAppKey(), UserPreferences.Dropbox.getAppSecret());
			SharedPreferences prefs = getSharedPreferences(UserPreferences.getPrefsName(uc.userName),
					Context.MODE_PRIVATE);
			String key = prefs.getString("DB_ACCESS_KEY", null);
			String secret = prefs.getString("DB_ACCESS_SECRET", null);

			if ((key == null) || (secret == null)) {
				res.putExtra(EX_STATUS, 10001);
				return res;
			}
			AccessTokenPair accessToken = new AccessTokenPair(key, secret);
			AndroidAuthSession session = new AndroidAuthSession(appKeyPair, UserPreferences.Dropbox.ACCESS_TYPE, accessToken);
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<>(session);
			boolean linked = session.isLinked();
			if (!linked) {
				res.putExtra(EX_STATUS, 10001);
				return res;
			}
			try {
				InputStream is = api.getFileStream("/Login/" + filename, null);
				certJson = readFully(is);
			} catch (Exception e) {
				e.printStackTrace();
				res.putExtra(EX_STATUS, 10003);
				res.putExtra(EX_ERR_MSG, e.getMessage());
				return res;
			}
		}
		if (box) {
			AbstractFolder folder = StorageItemFactory.getFolder(this, "box");
			folder.setPath("/belvivik/Login");
			// create() here also makes sure the folder exists before listing it; a failure returns
			// at once, even if Dropbox already returned data.
			if (!folder.create()) {
				logger.debug("Unable to create app folder at /belvivik/Login");
				res.putExtra(EX_STATUS, 10004);
				return res;
			}

			AbstractFile file = null;
			List<? extends AbstractFile> fileList = folder.getFiles();
			// File names are matched case-insensitively and the first match wins.
			for (AbstractFile f : fileList) {
				if (filename.equalsIgnoreCase(f.getName())) {
					file = f;
					logger.debug("Found file with name={}", filename);
					break;
				}
			}
			if (file != null) {
				ByteArrayOutputStream s = new ByteArrayOutputStream();
				if (file.download(s)) {
					try {
						certJson = new String(s.toByteArray(), "UTF-8");
						logger.debug("Has downloaded data.");
					}
					catch (Exception ex){
						logger.warn("Downloaded data is not a utf-8 string");
					}
				} else {
					logger.warn("Download from box failed.");
				}
			} else {
				logger.warn("Cert file doesn't exist.");
			}
		}

		if (TextUtils.isEmpty(certJson)) {
			res.putExtra(EX_STATUS, 100013);
		} else {
			Certificate userCert = JsonUtil.forJsonString(certJson, UserPreferences.BackupObj.class).certificate;
			uc.setUserCertificate(userCert);

			SettingsManager.saveCertificate(this, uc.userName, "1", userCert);
			res.putExtra(EX_STATUS, 0);
		}

		return res;
	}

	@OpHandler("send_request")
	public Intent sendKeyRequest(Intent intent) {
		logger.debug("Sending key request.");

		Intent res = new Intent();
		String owner = intent.getStringExtra(Params.Uncloak.RES_CREATOR_UNAME.name());
		String licStr = intent.getStringExtra(Params.Uncloak.RES_CREATOR_LICENSE.name());
		License ownerLic = JsonUtil.forJsonString(licStr, License.class);

		logger.debug("Owner: {}", owner);
		logger.debug("License: {}", licStr);

		if (StringUtil.isNullOrEmpty(owner) || ownerLic == null) {
			logger.warn("Owner/license not set.");
			res.putExtra(EX_STATUS, 100007);
			return res;
		}

		MessageInfo keyReq = new MessageInfo();
		CloakParams params = new CloakParams();
		params.setLicense(ownerLic);
		params.setDocumentId(ownerLic.getResourceId());
		keyReq.setType(MessageType.REQ_CLK_LIC);
		keyReq.setParams(params);
		keyReq.setRecipient(owner);

		UserCredential uc = mSpm.getCredential();
		keyReq.setSender(uc.userName);

		logger.debug("Sending key request: {}", JsonUtil.toJsonString(keyReq, true));

		MessageProxy mp = mSpm.getMessageProxy();
		boolean ok = mp.create(keyReq);
		if (!ok) {
			logger.warn("Failed to send key request: {}", mp.getLastStatusMessage());
		} else {
			logger.debug("Key request sent successfully.");
		}
		res.putExtra(EX_STATUS, mp.getLastStatus());

		return res;
	}

	@OpHandler("update_status")
	public Intent updateStatus(Intent req) {
		Intent res = new Intent();

		ArrayList<String> ids = req.getStringArrayListExtra(Params.StatusUpdate.MESSAGE_IDS.name());
		MessageStatus status = MessageStatus.valueOf(req.getStringExtra(Params.StatusUpdate.STATUS.name()));

		MessageProxy mp = mSpm.getMessageProxy();
		boolean ok = mp.updateMessageStatus(ids, status);

		if (ok) {
			updateMessages(ids, status);
		}
		res.putExtra(EX_STATUS, mp.getLastStatus());
		return res;
	}

	@OpHandler("fetch_messages")
	public synchronized Intent fetchMessages(Intent req) {
		final String uname = mSpm.getCredential().userName;

		Intent res = new Intent();

		String anchorForward = null;
		String anchorBackward = null;
		long latestMessage = 0;
		// With an empty table, the earliest time starts at now and the latest at 0, so the stored
		// range is empty and nothing is skipped later.
		long earliestMessage = Utils.getGMTTime().getTime();
		Utils.getGMTTime().getTime();

		boolean moveForward = req.getBooleanExtra(Params.FetchMessage.FORWARD.name(), true);

		final String[] MESSAGES_INFO = new String[] {"id", "time"};
		// Rows are sorted newest first, so the first row gives the forward anchor and the last row
		// gives the backward anchor.
		Cursor c = getContentResolver().query(DbMessageInfo.getUri(this), MESSAGES_INFO, "userName = ?", new String[] {uname},
			"time DESC");
		if (c != null) {
			if (c.moveToFirst()) {
				anchorForward = c.getString(0);
				latestMessage = c.getLong(1);
				if (c.moveToLast()) {
					anchorBackward = c.getString(0);
					earliestMessage = c.getLong(1);
				} else {
					anchorBackward = anchorForward;
					earliestMessage = latestMessage;
				}
			}
			c.close();
		}
		final String oldAnchorForward = anchorForward;
		final String oldAnchorBackward = anchorBackward;
		final long oldLatestMessage = latestMessage;
		final long oldEarliestMessage = earliestMessage;
		String singleMessageSender = null;

		// With no stored messages there is nothing to page forward from, so the fetch goes
		// backward instead.
		if (moveForward && (anchorForward == null)) {
			moveForward = false;
		}
		logger.debug("Fetching messages : {} / {} / {}", (moveForward ? "forward" : "backward"), anchorForward,
				anchorBackward);

		MessageProxy mp = mSpm.getMessageProxy();
		MessageCriteria mc = new MessageCriteria();
		mc.setForward(moveForward);
		mc.setAnchor(moveForward ? anchorForward : anchorBackward);
		List<MessageType> types = new LinkedList<>();

		// STATUS_UPDATE messages are requested only in the forward direction; a backward page
		// contains only requests and responses.
		if (moveForward) {
			types.add(MessageType.STATUS_UPDATE);
		}
		types.add(MessageType.REQ_CLK_LIC);
		types.add(MessageType.RES_CLK_LIC);

		List<MessageInfo> messages = new LinkedList<>();
		List<MessageInfo> mf = null;
		int fetched;
		mc.setType(JsonUtil.toJsonString(types));

		// After each page the anchor moves to the newest message id seen. Paging stops when a page
		// returns fewer than 20 messages or the proxy reports an error.
		if (moveForward) {
			fetched = 0;
			mc.setLimit(20);
			while (fetched <= 20) {
				mf = mp.list(mc);
				fetched = (mf == null) ? 0 : mf.size();
				if (mf != null) {
					messages.addAll(mf);
					for (MessageInfo mi : mf) {
						if (mi.getTimestamp().getTime() > latestMessage) {
							latestMessage = mi.getTimestamp().getTime();
							anchorForward = mi.getId();
						}
					}
				}
				logger.debug("Fetch messages : forward, {}", fetched);
				if ((fetched < 20) || (mp.getLastStatus() != 0))
					break;
				mc.setAnchor(anchorForward);
			}
		} else {
			mc.setLimit(20);
			mf = mp.list(mc);
			Set<String> ids = new HashSet<>();
			if (mf != null) {
				messages.addAll(mf);
				for (MessageInfo mi : mf) {
					long ts = mi.getTimestamp().getTime();
					ids.add(mi.getId());
					if (ts < earliestMessage) {
						earliestMessage = ts;
						anchorBackward = mi.getId();
					}

					if ((oldAnchorForward == null) && (ts > latestMessage)) {
						latestMessage = ts;
						anchorForward = mi.getId();
					}
				}
				logger.debug("Fetch messages : backward, {}", mf.size());
				logger.debug("Unique : {}", ids.size());
			}
		}
		logger.debug("Backward : Old {} / {} | New : {} / {}", oldAnchorBackward, oldEarliestMessage, anchorBackward,
				earliestMessage);
		logger.debug("Forward : Old {} / {} | New : {} / {}", oldAnchorForward, oldLatestMessage, anchorForward,
				latestMessage);

		ArrayList<String> forDeliverReport = new ArrayList<>(messages.size());
		ArrayList<String> licensesToDownload = new ArrayList<>(messages.size());

		Set<String> deliverUpdate = new LinkedHashSet<>();
		Set<String> readUpdate = new LinkedHashSet<>();
		Set<String> respondedUpdate = new LinkedHashSet<>();
		Set<String> deleted = new LinkedHashSet<>();

		Map<String, DbMessageInfo> dbm = new LinkedHashMap<>();
		List<String> mid = new LinkedList<>();

		for (MessageInfo msg : messages) {
			long ts = msg.getTimestamp().getTime();
			MessageType type = StringUtil.getEnum(MessageType.class, msg.getType());
			MessageStatus msgStatus = StringUtil.getEnum(MessageStatus.class, msg.getStatus());

			// Messages whose time falls inside the previously stored range, bounds included, are
			// treated as already known. For a stored range of 100 to 500, a message at 300 is
			// skipped and one at 600 is processed.
			if ((ts <= oldLatestMessage) && (ts >= oldEarliestMessage))
				continue;

			// Still-SENT messages addressed to this user get a delivery report; here the recipient
			// is compared with the credential's userId.
			if (msg.getRecipient().equals(mSpm.getCredential().userId)
					&& (type != MessageType.STATUS_UPDATE) && msgStatus == MessageStatus.SENT)
				forDeliverReport.add(msg.getId());

			// Status updates are sorted into one set per status. Because DELIVERED, READ and
			// RESPONDED are then applied in that order, an id that appears in several sets ends
			// with the latest of them.
			if (type.equals(MessageType.STATUS_UPDATE)) {
				CloakParams params = msg.getParsedParams(CloakParams.class);
				MessageStatus status = params.getStatus();
				String messageId = params.getMessageId();
				switch (status) {
				case DELIVERED:
					deliverUpdate.add(messageId);
					break;
				case READ:
					readUpdate.add(messageId);
					deliverUpdate.remove(messageId);
					break;
				case RESPONDED:
					respondedUpdate.add(messageId);
					readUpdate.remove(messageId);
					deliverUpdate.remove(messageId);
					break;
				case DELETED:
					deleted.add(params.getMessageId());
					break;
				default:
					break;
				}
			} else {
				CloakParams params = msg.getParsedParams(CloakParams.class);
				// Approved responses queue their document id, so the download_license operation
				// can fetch the granted license into the cache.
				if (type.equals(MessageType.RES_CLK_LIC) && params.getApproved()) {
					licensesToDownload.add(params.getDocumentId());
				}
				mid.add(msg.getId());
				dbm.put(msg.getId(), new DbMessageInfo(msg));
			}
		}
		int reqs = 0;
		int resps = 0;
		// Under the lock, ids already stored for this user are removed from dbm. The rest are
		// counted as incoming requests (REQ_CLK_LIC to this user, still SENT) or grants
		// (RES_CLK_LIC from someone else, still SENT) and then bulk-inserted. singleMessageSender
		// ends as the sender of the last counted message.
		if (dbm.size() > 0) {
			synchronized (mMessageStoreLock) {
				List<ContentValues> cvs = new LinkedList<>();
				String selection = Utils.constructInString("id", mid);
				String userSelec = "userName = ?";
				if (selection == null) {
					selection = userSelec;
				} else {
					selection = selection + " AND " + userSelec;
				}
				Cursor cur = getContentResolver().query(DbMessageInfo.getUri(this), new String[] { "id" },
						selection, new String[] { uname }, null);
				String id;
				if ((cur != null) && cur.moveToFirst()) {
					while (!cur.isAfterLast()) {
						id = cur.getString(0);
						dbm.remove(id);
						cur.moveToNext();
					}
				}
				if (cur != null) {
					cur.close();
				}

				for (DbMessageInfo dbmess : dbm.values()) {
					if ((dbmess.getType() == MessageType.REQ_CLK_LIC) && dbmess.getRecName().equals(uname)
							&& dbmess.getStatus().equals(MessageStatus.SENT.name())) {
						singleMessageSender = dbmess.getSenName();
						reqs++;
					} else if ((dbmess.getType() == MessageType.RES_CLK_LIC) && !dbmess.getSenName().equals(uname)
							&& dbmess.getStatus().equals(MessageStatus.SENT.name())) {
						singleMessageSender = dbmess.getSenName();
						resps++;
					}

					cvs.add(dbmess.toContentValues());
				}

				if (cvs.size() > 0) {
					ContentResolver cr = getContentResolver();
					int num = cr.bulkInsert(DbMessageInfo.getUri(this), cvs.toArray(new ContentValues[0]));
					logger.debug("Storing messages : {}", num);
				}
			}
		}

		// Notify the user about new requests and grants.
		boolean notificationActive = false;

		logger.debug("Has request/responses: {}/{}", reqs, resps);
		// Title and text follow the counts. Zero requests and three grants use the grant title
		// with the plural grant text. One request and no grants use the request title with the
		// sender's name as text. Both kinds use the app name with a combined text. The activity
		// opens on page 1 when there are requests and on page 2 otherwise. The fixed notification
		// id and request code let each new notification replace the previous one and refresh its
		// extras.
		if (!notificationActive && ((reqs > 0) || (resps > 0))) {
			String text = singleMessageSender;
			NotificationCompat.Builder b = new NotificationCompat.Builder(this);
			String title;
			if (reqs == 0) {
				title = getString(R.string.new_grant);
				if (resps > 1) {
					text = getString(R.string.new_grants, resps);
				}
			} else if (resps == 0) {
				title = getString(R.string.new_request);
				if (reqs > 1) {
					text = getString(R.string.new_requests, reqs);
				}
			} else {
				title = getString(R.string.app_name);
				text = getString(R.string.request_and_grant, reqs, resps);
			}

			Intent activityIntent = new Intent(this, CloakFilesActivity.class);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activityIntent.putExtra(Constants.EX_PAGE, (reqs > 0) ? 1 : 2);

			PendingIntent pi = PendingIntent.getActivity(this, 1, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			b.setAutoCancel(true).setContentTitle(title).setContentText(text)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cloak_logo))
					.setSmallIcon(R.drawable.ic_action_accounts)
					.setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setTicker(text)
					.setContentIntent(pi);
			Notification n = b.build();
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(12321, n);
		}
		// RECEIVED carries the count of new requests and SENT the count of new grants from this
		// run.
		res.putExtra(Params.FetchMessage.RECEIVED.name(), reqs);
		res.putExtra(Params.FetchMessage.SENT.name(), resps);

		if (forDeliverReport.size() > 0) {
			// Delivery reports and license downloads run as separate service operations started
			// through CloakOperations, not inline in this call.
			startService(CloakOperations.createIntent(this, "update_status", null)
					.putStringArrayListExtra(Params.StatusUpdate.MESSAGE_IDS.name(), forDeliverReport)
					.putExtra(Params.StatusUpdate.STATUS.name(), MessageStatus.DELIVERED.name()));
		}
		if (licensesToDownload.size() > 0) {
			startService(CloakOperations.createIntent(this, "download_license", null)
					.putStringArrayListExtra(Params.FetchLicense.DOCUMENT_IDS.name(), licensesToDownload));
		}

		updateMessages(deliverUpdate, MessageStatus.DELIVERED);
		updateMessages(readUpdate, MessageStatus.READ);
		updateMessages(respondedUpdate, MessageStatus.RESPONDED);

		if (deleted.size() > 0) {
			// The set is non-empty here, so constructInString produces an IN clause.
			getContentResolver().delete(DbMessageInfo.getUri(this), Utils.constructInString("id", deleted), null);
		}

		res.putExtra(EX_STATUS, mp.getLastStatus());
		if (!moveForward) {
			// More may be available when the backward page stored 20 or more new messages.
			res.putExtra(Params.FetchMessage.RES_MORE_AVAILABLE.name(), dbm.size() >= 20);
		}
		String ex = Params.FetchMessage.FORWARD.name();
		// The FORWARD flag is echoed as the caller sent it, not as it was switched for an empty
		// table, so the caller can match the result to its request.
		res.putExtra(ex, req.getBooleanExtra(ex, true));
		return res;
	}

	/**
	 * Sets the status of the listed message ids, limited to rows of the current user. A null or
	 * empty id collection does nothing, because no IN clause is built.
	 */
	private void updateMessages(Iterable<String> ids, MessageStatus status) {
        ContentResolver cr = getContentResolver();
        ContentValues update = new ContentValues();
		String user = mSpm.getCredential().userName;
        if (ids != null) {
        	String inClause = Utils.constructInString("id", ids);
        	if (inClause != null) {
        		update.put("status", status.name());
        		cr.update(DbMessageInfo.getUri(this), update, inClause + " AND userName = ?", new String[] {user});
        	}
        }
    }

	@OpHandler("download_license")
	public Intent fetchLicenses(Intent intent) {
		Intent res = new Intent();

		ArrayList<String> docs = intent.getStringArrayListExtra(Params.FetchLicense.DOCUMENT_IDS.name());
		if (docs == null) {
			res.putExtra(EX_STATUS, 100006);
		} else {
			String me = mSpm.getCredential().userName;
			Set<String> refs = new HashSet<>();
			// For example, user "U1" and document "d42" give the MD5 of the bytes of "u1d42", so
			// differently cased user names map to the same reference.
			HashFunction hf = new HashFunction("MD5");
			for (String doc : docs) {
				String ref = StringUtil.getHexString(
						hf.hash((me.toLowerCase(Locale.ENGLISH) + doc).getBytes()));
				refs.add(ref);
			}

			CacheServiceProxy csp = mSpm.getCacheProxy();

			if (refs.size() > 0) {
				Iterator<String> it = refs.iterator();
				String key;
				while (it.hasNext()) {
					String ref = it.next();
					License docLicense = csp.read(ref, License.class);
					if (docLicense == null) {
						break;
					}
					key = CacheKeys.getCloakLicense(me, docLicense.getResourceId());
					TransactionCache.putSmallStuffInCache(this, me, key, JsonUtil.toJsonString(docLicense));
				}
				res.putExtra(EX_STATUS, csp.getLastStatus());
			} else {
				res.putExtra(EX_STATUS, 100006);
			}
		}

		return res;
	}
}
