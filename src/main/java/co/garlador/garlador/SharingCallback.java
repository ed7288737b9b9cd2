/*
 * Holds the host app's version in a static volatile field, so every thread sees the latest value.
 */
package co.garlador.garlador;

/** Told the host app's version at start. */
class SharingCallback {
    private static volatile String appVersion;

    static void setAppVersion(String version) {
        appVersion = version;
    }
}
