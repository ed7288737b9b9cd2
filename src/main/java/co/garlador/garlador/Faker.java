/*
 * A single method that returns the current time, in milliseconds, for the SDK.
 */
package co.garlador.garlador;

/**
 * The SDK's clock for "now", in milliseconds, so that tests can fake time.
 */
interface Faker {
    long get();
}
