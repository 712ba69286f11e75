/*
 * Decides whether a string is accepted using two lists of regular expressions. A string is
 * accepted if it fully matches any whitelist pattern, rejected if it otherwise fully matches any
 * blacklist pattern, and accepted when neither matches. Lists come in as one delimited string or
 * as an array; each entry is stripped of whitespace and compiled, and one bad entry makes the
 * whole list null. Splitting uses the current separator, so the separator must be set before the
 * lists are parsed; the three-argument parse does this itself. Null or empty input is decided only
 * by the emptyStringAllowed flag.
 */
package com.belvivik.util;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class StringFilter {
    protected ServiceLogger logger = Log.getLogger(this.getClass());

    protected boolean enabled = true;

    /**
     * Either list may be null after a failed parse, and matching treats a null list as matching
     * nothing.
     */
    protected List<Pattern> white, black;

    protected String separator = defaultSeparator;

    protected boolean emptyStringAllowed = false;

    /**
     * A regex character class, so a list string is split on commas, carriage returns and line
     * feeds.
     */
    protected final static String defaultSeparator = "[,\\r\\n]";

    public String toString() {
        return JsonUtil.toJsonString(this);
    }

    /**
     * The whitelist wins over the blacklist. With white [a.*] and black [.*], "abc" is allowed and
     * "xyz" is rejected. With no lists at all, every non-empty string passes.
     */
    public boolean check(String value) {
        boolean allowed = true;
        if (StringUtil.isNullOrEmpty(value)) {
            allowed = emptyStringAllowed;
            logger.debug("Emtpy string.");
        } else {
            if (checkPatterns(value, white)) {
                allowed = true;
                logger.debug("Matched white list.");
            } else {
                if (checkPatterns(value, black)) {
                    allowed = false;
                    logger.debug("Matched black list.");
                } else {
                    allowed = true;
                    logger.debug("No match.");
                }
            }
        }
        return allowed;
    }

    /**
     * Uses matches(), so a pattern must cover the whole value: "ab" does not satisfy the pattern
     * "a".
     */
    protected boolean checkPatterns(String value, List<Pattern> patterns) {
        if (value == null) value = "";
        if (patterns != null) {
            for (Pattern p : patterns) {
                if (p.matcher(value).matches()) return true;
            }
        }
        return false;
    }

    public boolean isEmptyStringAllowed() {
        return emptyStringAllowed;
    }

    public void setEmptyStringAllowed(boolean emptyStringAllowed) {
        this.emptyStringAllowed = emptyStringAllowed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getBlackList() {
        return getBlackList(null);
    }

    public String getBlackList(String separator) {
        return getPatternString(black, separator);
    }

    public void setBlackList(String blackList) {
        this.black = parseList(blackList);
    }

    public String getWhiteList() {
        return getWhiteList(null);
    }

    public String getWhiteList(String separator) {
        return getPatternString(white, separator);
    }

    public void setWhiteList(String whiteList) {
        this.white = parseList(whiteList);
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        if (StringUtil.isNullOrEmpty(separator)) {
            this.separator = defaultSeparator;
        } else {
            this.separator = separator;
        }
    }

    @JsonIgnore
    public boolean hasValidBlackList() {
        return black != null;
    }

    @JsonIgnore
    public boolean hasValidWhiteList() {
        return white != null;
    }

    /**
     * Returns null for a null or empty list. Otherwise it joins the pattern sources: [a.*, b] with
     * no separator gives "a.*,b", which the default separator splits back into the same two
     * entries.
     */
    protected String getPatternString(List<Pattern> patterns, String separator) {
        String str = null;
        if (patterns != null && !patterns.isEmpty()) {
            if (StringUtil.isNullOrEmpty(separator)) separator = ",";
            StringBuilder s = new StringBuilder();
            for (Pattern p : patterns) {
                if (s.length() > 0) s.append(separator);
                s.append(p.toString());
            }
            str = s.toString();
        }
        return str;
    }

    public boolean parse(String whiteList, String blackList) {
        return parse(whiteList, blackList, null);
    }

    /**
     * The separator is assigned first because parseList splits with this.separator. Returns false
     * if either list had an entry that would not compile.
     */
    public boolean parse(String whiteList, String blackList, String separator) {
        this.separator = StringUtil.isNullOrEmpty(separator) ? defaultSeparator : separator;
        this.white = parseList(whiteList);
        this.black = parseList(blackList);
        return this.white != null && this.black != null;
    }

    public boolean parse(String[] whiteList, String[] blackList) {
        white = parseList(whiteList);
        black = parseList(blackList);
        return this.white != null && this.black != null;
    }

    public List<Pattern> parseList(String list) {
        // A null list yields an empty list rather than null, so it still counts as valid.
        return list == null ? new LinkedList<Pattern>() : parseList(list.split(this.separator));
    }

    protected List<Pattern> parseList(String[] list) {
        List<Pattern> r = new LinkedList<Pattern>();
        if (list != null && list.length != 0) {
            for (String s : list) {
                if (s != null) {
                    // All whitespace is removed, including inside the pattern, so "a b" compiles
                    // as "ab".
                    s = s.replaceAll("\\s", "");
                    if (!StringUtil.isNullOrEmpty(s)) {
                        try {
                            Pattern p = Pattern.compile(s);
                            if (p != null) r.add(p);
                        } catch (Exception ex) {
                            logger.warn("Failed to parse regex from {}", s);
                            // Discards the patterns already compiled, so the caller gets null and
                            // the matching hasValid check returns false.
                            r = null;
                            break;
                        }
                    }
                }
            }
        }
        return r;
    }
}
