/*
 * Static helpers for Android string handling. They cover null-safe emptiness tests, hex encoding
 * and decoding of bytes and longs, and cleanup and splitting of slash-separated paths. They also
 * give lenient number, enum and boolean parsing that returns null or a default instead of
 * throwing, plus validators for emails, passwords, access codes, document names and extensions.
 * Path helpers build on sanitizePath, which collapses runs of slashes, and the hex helpers pair
 * intToHex with hexToInt as lowercase digit mappings. Comparison helpers never treat null as
 * equal, and the Object and enum forms compare string forms ignoring case.
 */
package com.belvivik.util;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static ServiceLogger logger = Log.getLogger(StringUtil.class);
    /**
     * Exactly 16 hex digits of either case, the same length getHexString(long) produces.
     */
    public static final String ACCESS_CODE_STR = "[0-9a-fA-F]{16}";
    /**
     * A slash plus any following run of slashes and whitespace, with optional leading whitespace;
     * sanitizePath replaces each such run with one slash.
     */
    public static final Pattern pathPattern = Pattern.compile("\\s*/(/?\\s*)*");
    public static final String HEX_DEC = "[0-9a-fA-F]+";
    public static final Pattern HEXADECIMALS = Pattern.compile(HEX_DEC);
    public static final Pattern ACCESS_CODE = Pattern.compile(ACCESS_CODE_STR);
    public static final String API_REGEX = "^(https?://)";
    /**
     * An absolute path whose segments do not start with a dot and contain no slash or backslash; a
     * trailing slash is optional.
     */
    public static final String VALID_PATH_REGEX = "^/(?:[^\\.\\\\\\/][^\\\\\\/]*/)*(?:[^\\.\\\\\\/][^\\\\\\/]*/?)?$";
    public static final String VALID_DOC_DESC_REGEX = ".{0,255}";
    public static final int MAX_NAME = 950;
    public static final int MAX_EXT = 16;

    public static boolean isValidEmail(String email) {
        if (isNullOrEmpty(email)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /**
     * A password counts as weak if it is null or empty, has a leading or trailing space, or has
     * fewer than five characters, so "abcd" is weak and "abcde" is not.
     */
    public static boolean isWeakPassword(String password) {
        return isNullOrEmpty(password)
                || password.startsWith(" ")
                || password.endsWith(" ")
                || password.length() < 5;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || TextUtils.isEmpty(s);
    }

    public static boolean isHex(String s) {
        return (s != null && HEXADECIMALS.matcher(s).matches());
    }

    public static boolean isValidAccessCode(String s) {
        return (s != null && ACCESS_CODE.matcher(s).matches());
    }

    public static void printHex(byte[] code) {
        System.out.printf(StringUtil.getHexString(code));
    }

    /**
     * Writes two lowercase hex digits per byte, zero-padded below 16, so {5, -1} gives "05ff".
     */
    public static String getHexStringSlow(byte[] code) {
        StringBuffer s = new StringBuffer("");
        for (int i = 0; i < code.length; i++) {
            if ((code[i] & 0xFF) < 16) {
                s.append(String.format("0%x", code[i]));
            } else {
                s.append(String.format("%x", code[i]));
            }
        }

        return s.toString();
    }

    /**
     * Enums give name(), so an overridden toString is ignored; other objects give toString().
     */
    public static String getString(Object e) {
        return e == null ? null :
                e.getClass().isEnum() ? ((Enum<?>) e).name() :
                        String.class.isAssignableFrom(e.getClass()) ? (String) e :
                                e.toString();
    }

    public static byte intToHex(int n) {
        // 48 is '0' and 87 is 'a' minus 10, so 0-9 map to '0'-'9' and 10-15 map to 'a'-'f'; for
        // example, 11 gives 'b'.
        return n < 10 ? (byte) (n + 48 & 0xff) : (byte) (n + 87 & 0xff);
    }

    public static String getHexString(byte[] code) {
        String ret;
        if (code == null || code.length == 0) {
            ret = "";
        } else {
            byte[] buf = new byte[code.length * 2];
            int i, j = 0, c;
            for (i = 0; i < code.length; ++i) {
                c = code[i];
                // Writes the high nibble, then the low one. Masking with 0xF0 drops the sign
                // extension, so byte -1 gives "ff".
                buf[j++] = intToHex((c & 0xF0) >> 4);
                buf[j++] = intToHex(c & 0x0F);
            }
            ret = null;
            try {
                ret = new String(buf, "US-ASCII");
            } catch (UnsupportedEncodingException ex) {
                logger.error("getHexString() failed due to String encoding error.", ex);
            }
        }

        return ret;
    }

    public static int hexToInt(byte b) {
        // The inverse of intToHex for lowercase digits: 'W' is 87, so 'a' gives 10 and 'f' gives
        // 15.
        return b <= '9' ? (b - '0') : (b - 'W');
    }

    public static byte[] getByteArray(String str) {
        byte[] buf;

        if (str == null || str.length() == 0) {
            buf = null;
        } else {
            byte[] ba = str.getBytes();
            int i, j = 0;
            // Each pair of characters makes one byte, and an odd trailing character is ignored, so
            // "abc" gives the single byte 0xab.
            buf = new byte[ba.length / 2];
            for (i = 0; i < buf.length; i++, j += 2)
                buf[i] = (byte) ((hexToInt(ba[j]) << 4) | hexToInt(ba[j + 1]));
        }

        return buf;
    }

    public static String getHexString(long n) {
        byte[] data;
        data = new byte[8];
        // Fills the bytes from the last index, so the output is big-endian and always 16
        // characters: 255 gives "00000000000000ff".
        for (int i = 7; i >= 0; i--) {
            data[i] = (byte) (n & 0xFF);
            n >>= 8;
        }
        return StringUtil.getHexString(data);
    }

    public static String sanitizePath(String path) {
        // Prefixing a slash makes the result absolute. " a//b/ " becomes "/a/b/" with its trailing
        // slash kept, and null or empty input gives "/".
        return isNullOrEmpty(path) ? "/" :
                pathPattern.matcher("/" + path.trim()).replaceAll("/");
    }

    /**
     * Returns the parent with its trailing slash. "/a/b/" and "/a/b" give "/a/", "/a" gives "/",
     * and a name without a slash is returned unchanged.
     */
    public static String getParent(String path) {
        if (isNullOrEmpty(path)) {
            path = "";
        } else if (!path.equals("/")) {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int i = path.lastIndexOf("/");
            if (i >= 0) {
                if (i == 0) {
                    path = "/";
                } else {
                    path = path.substring(0, i + 1);
                }
            }
        }
        return path;
    }

    /**
     * Drops one trailing slash, then keeps the text after the last slash: "/a/b/" gives "b" and
     * "/" gives "".
     */
    public static String basename(String path) {
        if (isNullOrEmpty(path)) {
            path = "";
        } else {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int ind = path.lastIndexOf('/');
            if (ind >= 0) {
                path = path.substring(ind + 1);
            }
        }
        return path;
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar". A name whose last dot is its first
     * character, like ".profile", gives "".
     */
    public static String removeExtension(String name) {
        if (!isNullOrEmpty(name)) {
            int i = name.lastIndexOf(".");
            if (i >= 0) {
                if (i == 0) {
                    name = "";
                } else {
                    name = name.substring(0, i);
                }
            }
        }
        return name;
    }

    /**
     * An empty subpath returns path untouched, and an empty path returns subpath unsanitized. Only
     * the joined case goes through sanitizePath, so "a" and "b" give "/a/b".
     */
    public static String combinePath(String path, String subpath) {
        if (!isNullOrEmpty(subpath)) {
            if (isNullOrEmpty(path)) {
                path = subpath;
            } else {
                path = sanitizePath(path + "/" + subpath);
            }
        }
        return path;
    }

    public static Date getDate(Long timestamp) {
        // Zero and negative timestamps map to null, not to the epoch.
        return timestamp != null && timestamp > 0 ? new Date(timestamp) : null;
    }

    /**
     * Unparseable input is swallowed and yields null; the int, long, float and double variants
     * below return the given default instead.
     */
    public static Long getLong(String arg) {
        Long l = null;
        if (!isNullOrEmpty(arg)) {
            try {
                l = Long.valueOf(arg);
            } catch (Exception ex) {
            }
        }
        return l;
    }

    public static Integer getInteger(String arg) {
        Integer integer = null;
        if (!isNullOrEmpty(arg)) {
            try {
                integer = Integer.valueOf(arg);
            } catch (Exception ex) {
            }
        }
        return integer;
    }

    public static int getInt(String arg, int defaultValue) {
        int val = defaultValue;
        if (!isNullOrEmpty(arg)) {
            try {
                val = Integer.valueOf(arg);
            } catch (Exception ex) {
            }
        }
        return val;
    }

    public static long getLong(String arg, long defaultValue) {
        long a = defaultValue;
        if (!isNullOrEmpty(arg)) {
            try {
                a = Long.valueOf(arg);
            } catch (Exception ex) {
            }
        }
        return a;
    }

    public static float getFloat(String arg, float defaultValue) {
        float a = defaultValue;
        if (!isNullOrEmpty(arg)) {
            try {
                a = Float.valueOf(arg);
            } catch (Exception ex) {
            }
        }
        return a;
    }

    public static double getDouble(String arg, double defaultValue) {
        double v = defaultValue;
        if (!isNullOrEmpty(arg)) {
            try {
                v = Double.valueOf(arg);
            } catch (Exception ex) {
            }
        }
        return v;
    }

    /**
     * Matches constant names ignoring case, so "online" finds SyncStatus.ONLINE. Returns null when
     * nothing matches, when the class is not an enum, or when the name is empty.
     */
    public static <T> T getEnum(Class<T> enumType, String name) {
        T e = null;
        if (enumType != null && enumType.isEnum() && !isNullOrEmpty(name)) {
            try {
                for (Object c : enumType.getEnumConstants()) {
                    T constant = (T) c;
                    if (equal(StringUtil.getString(constant), name, true)) {
                        e = constant;
                        break;
                    }
                }
            } catch (Exception ex) {
                logger.warn("Invalid name '{}' for type {}", name, enumType);
            }
        }
        return e;
    }

    public static boolean getBoolean(Object val, boolean defaultValue) {
        Boolean b = getBoolean(val);
        return b != null ? b : defaultValue;
    }

    /**
     * Boolean.valueOf is true only for "true", so any other non-empty string such as "yes" gives
     * false rather than null. Null or empty input gives null.
     */
    public static Boolean getBoolean(Object val) {
        Boolean b;
        if (val == null) {
            b = null;
        } else if (Boolean.class.isAssignableFrom(val.getClass())) {
            b = (Boolean) val;
        } else {
            String name = getString(val);
            if (isNullOrEmpty(name)) {
                b = null;
            } else {
                b = null;
                try {
                    b = Boolean.valueOf(name.toLowerCase(Locale.ENGLISH));
                } catch (Exception ex) {
                    logger.warn("Invalid boolean string: {}", name);
                }
            }
        }
        return b;
    }

    /**
     * Any null argument gives false, so two nulls are not equal here.
     */
    public static boolean equal(String a, String b) {
        return a != null && b != null ? a.equals(b) : false;
    }

    /**
     * Null elements are appended as the text "null", and a null separator joins with nothing.
     */
    public static String join(List<String> list, String seperator) {
        String s;
        if (list == null || list.isEmpty()) {
            s = "";
        } else {
            if (seperator == null) seperator = "";
            StringBuilder b = new StringBuilder();
            for (String str : list) {
                if (b.length() != 0) b.append(seperator);
                b.append(str);
            }
            s = b.toString();
        }
        return s;
    }

    /**
     * Keeps the text after the last dot of the final path segment: "/d.x/f.tar.gz" gives "gz" and
     * "/d.x/f" gives "".
     */
    public static String getExtensionName(String path) {
        String ext;
        if (isNullOrEmpty(path)) {
            ext = "";
        } else {
            if (path.contains("/")) {
                path = path.substring(path.lastIndexOf("/"));
            }
            if (isNullOrEmpty(path)) {
                ext = "";
            } else {
                int i = path.lastIndexOf('.');
                ext = i < 0 ? "" : path.substring(i + 1);
            }
        }
        return ext;
    }

    /**
     * Checked after trimming: at most MAX_NAME characters, no leading dot, and no slash or
     * backslash.
     */
    public static boolean isValidDocumentName(String name) {
        boolean valid = false;
        if (name != null) {
            name = name.trim();
        }
        if (!isNullOrEmpty(name)
                && name.length() <= MAX_NAME
                && !name.startsWith(".")
                && !name.contains("/")
                && !name.contains("\\")) {
            valid = true;
        }
        return valid;
    }

    public static String trimText(TextView view) {
        if (view == null) {
            return "";
        } else {
            String str = view.getText().toString();
            if (str == null) return "";
            return str.trim();
        }
    }

    public static BigInteger getBigInteger(String arg) {
        BigInteger integer = null;
        if (!isNullOrEmpty(arg)) {
            try {
                integer = new BigInteger(arg);
            } catch (Exception ex) {
                logger.warn("Failed to convert to big integer: {}", arg);
            }
        }
        return integer;
    }

    /**
     * Dates are written as epoch milliseconds, with a missing end left blank, as in "(1000,)".
     * Both null gives "".
     */
    public static String getRange(Date start, Date end) {
        if (start == null && end == null) {
            return "";
        } else {
            return "(" + (start == null ? "" : start.getTime()) + "," +
                    (end == null ? "" : end.getTime()) + ")";
        }
    }

    public static String getRange(String start, String end) {
        if (start == null && end == null) {
            return "";
        } else {
            return "(" + (start == null ? "" : start) + "," +
                    (end == null ? "" : end) + ")";
        }
    }

    public String getRangeString(Object min, Object max) {
        return "(" + (min == null ? "" : min.toString()) + "," +
                (max == null ? "" : max.toString()) + ")";
    }

    /**
     * A value wrapped in brackets is read as a JSON string array; anything else becomes a
     * one-element list, and null or empty input gives null.
     */
    public static List<String> getList(String query) {
        List<String> list;
        if (isNullOrEmpty(query)) {
            list = null;
        } else if (query.startsWith("[") && query.endsWith("]")) {
            list = JsonUtil.forJsonString(query, new TypeReference<List<String>>() {
            });
        } else {
            list = new LinkedList<String>();
            list.add(query);
        }
        return list;
    }

    /**
     * Compares string forms ignoring case, so an enum equals its lowercase name.
     */
    public static boolean equal(Object a, Object b) {
        return a != null && b != null ? equal(getString(a), getString(b), true) : false;
    }

    public static boolean equal(String a, String b, boolean ignoreCase) {
        return a != null && b != null ? (ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b)) : false;
    }

    /**
     * Only the length is checked, so an empty extension passes.
     */
    public static boolean isValidExtension(String ext) {
        return ext != null && ext.length() <= MAX_EXT;
    }

    /**
     * A null array counts as empty, but two nulls give null rather than an empty array.
     */
    public static byte[] concatenate(byte[] a, byte[] b) {
        byte[] c;
        if (a == null && b == null) {
            c = null;
        } else {
            int i, la, lb;
            la = (a == null) ? 0 : a.length;
            lb = (b == null) ? 0 : b.length;
            c = new byte[la + lb];
            if (la > 0) {
                for (i = 0; i < la; i++) {
                    c[i] = a[i];
                }
            }
            if (lb > 0) {
                for (i = 0; i < lb; i++) {
                    c[la + i] = b[i];
                }
            }
        }

        return c;
    }

    public static String getDateBasedRandomName(String prefix, String suffix) {
        // Pattern:
        // [prefix]yyyy-MM-dd-[0-99][suffix] e.g. photos-2017-07-28-00.jpg
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The date uses the default locale's calendar and time zone. The two-digit suffix has only
        // 100 values per day, so the same name can come up twice.
        String fileName = (prefix == null ? "" : prefix) + timeStamp +
                String.format(Locale.ENGLISH, "-%02d", (new Random()).nextInt(100)) +
                (suffix == null ? "" : suffix);
        return fileName;
    }

    public static String getDisplayName(String username) {
        if (username == null) {
            username = null;
        } else if (username.endsWith(".cmp.host.example")) {
            Pattern p = Pattern.compile(".*\\: *(.*) *\\@.*");
            Matcher m = p.matcher(username);
            if (m.find()) username = m.group(1);
        }
        return username;
    }

}
