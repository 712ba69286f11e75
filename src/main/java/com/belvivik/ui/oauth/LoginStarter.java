package com.belvivik.ui.oauth;

/**
 * Interface for notifying the context to attempt to login.
 */
public interface LoginStarter {

    /**
     * The type names the provider, such as "box" or "dropbox"; callers here pass a null accountId.
     */
    public void startLogin(String type, Long accountId);
}
