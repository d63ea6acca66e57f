package com.lanlevel.nxsignal.networking;

public interface NxHttpTaskHandler {
    /** Called for any response the server gave, whatever its status code. */
    void handleSuccessfulHttpTaskCallback(NxHttpTask task);

    /** Called when the request could not reach the server or got no response. */
    void handleFailedHttpTaskCallback(NxHttpTask task);
}
