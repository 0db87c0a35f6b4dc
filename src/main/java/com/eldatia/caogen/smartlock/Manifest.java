/*
 * Nests one permission-name string under Manifest.permission for code references.
 */
package com.eldatia.caogen.smartlock;

public final class Manifest {
  public static final class permission {
    public static final String smartlock =
        "getui.permission.GetuiService.com.eldatia.caogen.smartlock";
  }
}
