/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.lanlevel.nxsignal;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lanlevel.oz.permission.C2D_MESSAGE";
  }
}
