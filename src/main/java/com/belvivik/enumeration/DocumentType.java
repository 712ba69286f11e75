/*
 * Eighteen document categories ending in UNKNOWN; toString returns the constant name and has no
 * Jackson annotation.
 */
package com.belvivik.enumeration;

public enum DocumentType {
    WORD,
    PRESENTATION,
    SPREADSHEET,
    PDF,
    XML,
    TEXT,
    IMAGE,
    AUDIO,
    VIDEO,
    ARCHIVE,
    DATABASE,
    MAIL,
    NOTE,
    PROJECT,
    PUBLISH,
    MULTIMEDIA,
    EXECUTABLE,
    UNKNOWN;

    @Override
    public String toString() {
        return name();
    }
}
