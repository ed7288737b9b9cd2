/*
 * Splits the colon-separated public token into its three parts once and holds them. parse is the
 * only way to build one, and it accepts a token only when it has exactly three non-empty parts.
 */
package co.garlador.garlador;

/**
 * The app's public token, "identifier:key:path": the identifier names the app to the API and is
 * the host of its share links, the key authenticates it, and the path is the default first path
 * segment of share links.
 */
final class PublicToken {
    private final String identifier;
    private final String key;
    private final String defaultSharingUrlPath;

    private PublicToken(String identifier, String key, String defaultSharingUrlPath) {
        this.identifier = identifier;
        this.key = key;
        this.defaultSharingUrlPath = defaultSharingUrlPath;
    }

    /** Throws IllegalArgumentException for a null, empty or malformed token. */
    static PublicToken parse(String token) {
        // With limit -1 every colon counts, so "app:key:" splits into three parts with an empty
        // last one and is rejected. A path containing a colon gives four parts and is rejected
        // too.
        String[] parts = token == null ? new String[0] : token.split(":", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("Malformed public token: " + token);
        }
        return new PublicToken(parts[0], parts[1], parts[2]);
    }

    String getIdentifier() {
        return identifier;
    }

    String getKey() {
        return key;
    }

    String getDefaultSharingUrlPath() {
        return defaultSharingUrlPath;
    }
}
