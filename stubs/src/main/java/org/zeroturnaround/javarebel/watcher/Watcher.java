// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.watcher;

import java.util.Collection;

public interface Watcher {

  /** True when a watched file was added or changed since the last snapshot, which is then taken again. */
  boolean hasChanged();

  /** The paths that the last hasChanged found added or changed. */
  Collection<String> getAddedOrChangedPaths();
}
