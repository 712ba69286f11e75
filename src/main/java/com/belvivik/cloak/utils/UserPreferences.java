/*
 * Static helpers only; the private constructor prevents instances. Username-based names give each
 * user their own preferences file and certificate backup, BackupObj is the backup's shape, and the
 * nested classes hold the keys for Dropbox, Facebook and Flurry.
 */
package com.belvivik.cloak.utils;

import com.belvivik.security.Certificate;
import com.dropbox.client2.session.Session;

/**
 * Per-user preference and backup names, and the keys of the outside services. The keys are
 * placeholders to be replaced by the ones issued for the app.
 */
public final class UserPreferences {

    private UserPreferences() {
    }

    /**
     * The per-user preferences file, the same one SettingsManager.getUserPreferences opens.
     */
    public static String getPrefsName(String username) {
        // For username "user1" this gives "user1_prefs"; changing the pattern points every user at
        // a different, empty preferences file.
        return username + "_prefs";
    }

    /**
     * Name of the certificate backup file kept in the user's cloud storage.
     */
    public static String getCertFileName(String username) {
        // For username "user1" this gives "user1.cert".
        return username + ".cert";
    }

    /**
     * The certificate backup, stored as {"certificate":{...}}.
     */
    public static class BackupObj {
        public Certificate certificate;

        /**
         * The public no-argument constructor and public field let a JSON mapper create and fill
         * the object.
         */
        public BackupObj() {
        }
    }

    /**
     * The app key must match the "db-" scheme of the Dropbox AuthActivity in the manifest.
     */
    public static final class Dropbox {
        /**
         * The files live in the app's own folder: paths such as "/Login/" are relative to it.
         */
        public static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

        private Dropbox() {
        }

        public static String getAppKey() {
            return "standin";
        }

        public static String getAppSecret() {
            return "standinsecret";
        }
    }

    public static final class Facebook {
        private Facebook() {
        }

        /**
         * The app's Open Graph namespace.
         */
        public static String getNameSpace() {
            return "facebooknamespace";
        }
    }

    public static final class Flurry {
        private Flurry() {
        }

        public static String getAppKey() {
            return "flurryappkey";
        }
    }
}
