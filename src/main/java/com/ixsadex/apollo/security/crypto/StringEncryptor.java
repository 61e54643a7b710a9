package com.ixsadex.apollo.security.crypto;

/**
 * Encrypts and decrypts strings.
 */
public interface StringEncryptor {
}
