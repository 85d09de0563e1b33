/*
 * Hashes a string with SHA-256 and returns the digest as lowercase hex, using ByteArrayToString;
 * setKey has no effect.
 */
package com.obrovio.core.util.cryptographer.types;

import com.obrovio.core.util.cryptographer.ICryptoProvider;
import com.obrovio.core.util.cryptographer.util.ByteArrayToString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Cryptographer implements ICryptoProvider {

    @Override
    public void setKey(String key) {

    }

    @Override
    public String encrypt(String data) {
        // getBytes uses the platform default charset, so the digest of non-ASCII text depends on
        // it.
        byte[] dataBytes = data.getBytes();
        // Stays empty if SHA-256 is unavailable, so the caller gets an empty string instead of an
        // exception.
        String result = "";

        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("SHA-256");
            m.update(dataBytes);
            // A 32-byte digest becomes 64 hex characters.
            result = ByteArrayToString.get(m.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String decrypt(String data) {
        return null;
    }

}
