// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {

  public static void reportPackageImplVersion(String name, Class<?> klass) {
    Package p = klass.getPackage();
    LoggerFactory.getLogger("agent").info("{} version {}", name, p == null ? null : p.getImplementationVersion());
  }
}
