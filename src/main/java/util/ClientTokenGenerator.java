package util;

import java.util.UUID;

public final class ClientTokenGenerator {
    /**
     * A fresh random token for each token request.
     */
    public static String generate() {
        // A random version 4 UUID, 36 characters with hyphens.
        return UUID.randomUUID().toString();
    }
}
