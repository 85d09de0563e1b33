/*
 * Resolves a provider through CryptoProviderFactory, gives it the key, then runs encrypt or
 * decrypt on it. A new provider is made for every call, so no key or other provider state carries
 * over between calls.
 */
package com.obrovio.core.util.cryptographer;

public class Cryptographer {

    public Cryptographer() {

    }

    public String encrypt(EncryptType cryptoProviderType, String data, String key) {
        ICryptoProvider provider = CryptoProviderFactory.getCryptographer(cryptoProviderType);
        // The key is set before encrypt or decrypt runs on the same provider.
        provider.setKey(key);

        return provider.encrypt(data);
    }

    public String decrypt(EncryptType cryptoProviderType, String data, String key) {
        ICryptoProvider provider = CryptoProviderFactory.getCryptographer(cryptoProviderType);
        provider.setKey(key);

        return provider.decrypt(data);
    }

    public enum EncryptType {
        SHA256
    }

}
