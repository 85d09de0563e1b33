/*
 * Contract for a keyed string transform: set the key first, then encrypt or decrypt.
 */
package com.obrovio.core.util.cryptographer;

public interface ICryptoProvider {

    public void setKey(String key);
    public String encrypt(String data);
    public String decrypt(String data);

}
