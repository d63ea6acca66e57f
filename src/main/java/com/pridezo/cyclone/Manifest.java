/*
 * Exposes one permission name as a public string constant inside a nested permission class.
 */
package com.pridezo.cyclone;

@SuppressWarnings("all")
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="app.bundle.identifier.permission.C2D_MESSAGE";
  }
}
