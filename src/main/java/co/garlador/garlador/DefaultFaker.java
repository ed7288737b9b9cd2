/*
 * Answers with the device's wall clock time in epoch milliseconds.
 */
package co.garlador.garlador;

/**
 * The real clock.
 */
class DefaultFaker implements Faker {
    @Override
    public long get() {
        return System.currentTimeMillis();
    }
}
