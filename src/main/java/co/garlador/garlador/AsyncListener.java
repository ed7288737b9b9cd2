/*
 * Holds one executor shared by every listener, since interface fields are static; an empty
 * reference means the main thread.
 */
package co.garlador.garlador;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A listener called through Utils.dispatch: on the executor set here, or on the main thread while
 * none is set.
 */
public interface AsyncListener {
    AtomicReference<Executor> executor = new AtomicReference<>();
}
