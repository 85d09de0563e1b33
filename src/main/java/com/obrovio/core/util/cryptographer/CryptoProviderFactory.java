/*
 * Maps an EncryptType to a new ICryptoProvider; each call builds a fresh provider, and a type with
 * no branch here yields null.
 */
package com.obrovio.core.util.cryptographer;

import com.obrovio.core.util.cryptographer.types.SHA256Cryptographer;

public class CryptoProviderFactory {

    public static ICryptoProvider getCryptographer(Cryptographer.EncryptType type) {
        ICryptoProvider cryptoProvider = null;

        if (type == Cryptographer.EncryptType.SHA256) {
            cryptoProvider = new SHA256Cryptographer();
        }

        return cryptoProvider;
    }

}
