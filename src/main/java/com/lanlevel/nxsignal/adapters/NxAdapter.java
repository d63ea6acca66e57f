package com.lanlevel.nxsignal.adapters;

import android.content.Context;
import android.content.Intent;

import com.lanlevel.nxsignal.event.NxEvent;

/**
 * A destination of the SDK's events, registered with NxAdapterManager under its name. The name is
 * the adapter_identifier of its entry in the configuration's adapters.
 */
public interface NxAdapter {
    String getAdapterName();

    boolean isEnabled();

    void start();

    void event(NxEvent event);

    /** Receives the install broadcast that NxSignal got. */
    void onReceive(Context context, Intent intent);
}
