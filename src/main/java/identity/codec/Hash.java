/*
 * Computes digests by algorithm name: each constant stores a name, and hash fetches a new
 * MessageDigest per call, so concurrent calls never share digest state.
 */
package identity.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests, e.g. Hash.sha1.hash(bytes).
 */
public enum Hash {
    sha1("SHA-1");

    private final String algorithm;

    private Hash(String algorithm) {
        this.algorithm = algorithm;
    }

    public byte[] hash(byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (NoSuchAlgorithmException e) {
            // The checked lookup failure becomes unchecked, so callers need no throws clause.
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }
}
