/*
 * Holds just the email, read and written through a plain getter and setter pair.
 */
package com.belvivik.ui.oauth;

/**
 * The part of the Dropbox account info reply that GetDropboxUsernameTask reads.
 */
public class DropboxUser {

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
