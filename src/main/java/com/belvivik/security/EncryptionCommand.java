/*
 * Describes one encrypt or decrypt request. The constructor fixes the action, the cipher name
 * defaults to "aes", and an offset is carried alongside. Whether the cipher is tweaked is asked of
 * CipherFactory.
 */
package com.belvivik.security;

public class EncryptionCommand extends CryptoCommand {
    
    // Cipher name; CipherFactory decides whether it is a tweaked cipher.
    protected String cipherName = "aes";
    protected long offset = 0;
    
    public EncryptionCommand() {
        action = SecurityAction.ENCRYPT;
    }
    
    /**
     * Passing false gives DECRYPT; the no-argument constructor always gives ENCRYPT.
     */
    public EncryptionCommand(boolean encrypt) {
        if (encrypt) {
            action = SecurityAction.ENCRYPT;
        }
        else {
            action = SecurityAction.DECRYPT;
        }
    }

    public boolean isEncryption() {
        return (action == SecurityAction.ENCRYPT);
    }

    /**
     * Recomputed on each call from the current cipherName, so it follows any later setCipherName.
     */
    public boolean isTweaked() {
        return CipherFactory.isTweaked(cipherName);
    }
    
    public String getCipherName() {
        return cipherName;
    }

    public void setCipherName(String cipherName) {
        this.cipherName = cipherName;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    
    
}
