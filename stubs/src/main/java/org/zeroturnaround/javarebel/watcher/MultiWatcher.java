// Stand-in for the reloading agent's SDK (see README.md): one watcher over several.
package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiWatcher implements Watcher {

  private final List<Watcher> watchers;

  private MultiWatcher(List<Watcher> watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(List<Watcher> watchers) {
    return new MultiWatcher(new ArrayList<Watcher>(watchers));
  }

  public boolean hasChanged() {
    boolean changed = false;
    for (Watcher w : watchers) {
      changed |= w.hasChanged();
    }
    return changed;
  }

  public Collection<String> getAddedOrChangedPaths() {
    List<String> paths = new ArrayList<String>();
    for (Watcher w : watchers) {
      paths.addAll(w.getAddedOrChangedPaths());
    }
    return paths;
  }
}
