package com.lanlevel.nxsignal;

/**
 * The econ_type of an econ_f event: currency the player gained, or currency the player spent.
 */
public enum NxSignalEconType {
    SOURCE,
    SINK
}
