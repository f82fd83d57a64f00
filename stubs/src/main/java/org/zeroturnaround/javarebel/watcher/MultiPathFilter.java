// Stand-in for the reloading agent's SDK (see README.md): accepts what all its filters accept.
package org.zeroturnaround.javarebel.watcher;

public class MultiPathFilter {

  public static PathFilter make(final PathFilter[] filters) {
    return file -> {
      for (PathFilter filter : filters) {
        if (!filter.accept(file)) {
          return false;
        }
      }
      return true;
    };
  }
}
