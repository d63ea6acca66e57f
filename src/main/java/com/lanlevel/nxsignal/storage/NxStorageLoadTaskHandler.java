/*
 * Receives the outcome of a storage load task through one callback for success and one for
 * failure.
 */
package com.lanlevel.nxsignal.storage;

public interface NxStorageLoadTaskHandler {
    void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task);

    void handleFailedLoadTaskCallback(NxStorageLoadTask task);
}
