/*
 * Node-level mutual exclusion held around each job fire.
 */
package com.misaria.timer.lock;

public interface MisaRiaJobNodeLock {
    Boolean acquireLock();

    Boolean releaseLock();
}
