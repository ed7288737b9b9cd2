package co.garlador.garlador;

/** SKELETON: filled by the API client work. */
class SharingCallback {
    static void setAppVersion(String version) {
    }
}
