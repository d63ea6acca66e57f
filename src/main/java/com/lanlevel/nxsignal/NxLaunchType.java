package com.lanlevel.nxsignal;

/**
 * The launch_type of a launch_f event: the first resume of the main activity, then each later one.
 */
public enum NxLaunchType {
    APP_OPEN,
    RESUME
}
