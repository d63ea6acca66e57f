/*
 * Receives the outcome of a storage save task through one callback for success and one for
 * failure.
 */
package com.lanlevel.nxsignal.storage;

public interface NxStorageSaveTaskHandler {
    void handleSuccessfulSaveTaskCallback(NxStorageSaveTask task);

    void handleFailedSaveTaskCallback(NxStorageSaveTask task);
}
