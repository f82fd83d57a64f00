// Stand-in for the reloading agent's SDK (see README.md): snapshots the files under a directory
// that both filters accept, and tells which were added or changed since.
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirWatcher implements Watcher {

  private final File dir;
  private final PathFilter pathFilter;
  private final ResourceByteFilter byteFilter;
  private final boolean recursive;
  private Map<String, Long> snapshot;
  private List<String> addedOrChanged = new ArrayList<String>();

  private DirWatcher(File dir, PathFilter pathFilter, ResourceByteFilter byteFilter, boolean recursive) {
    this.dir = dir;
    this.pathFilter = pathFilter;
    this.byteFilter = byteFilter;
    this.recursive = recursive;
    this.snapshot = scan();
  }

  public static Watcher make(File dir, PathFilter pathFilter, ResourceByteFilter byteFilter, boolean recursive) {
    return new DirWatcher(dir, pathFilter, byteFilter, recursive);
  }

  public synchronized boolean hasChanged() {
    Map<String, Long> now = scan();
    List<String> changed = new ArrayList<String>();
    for (Map.Entry<String, Long> e : now.entrySet()) {
      if (!e.getValue().equals(snapshot.get(e.getKey()))) {
        changed.add(e.getKey());
      }
    }
    snapshot = now;
    addedOrChanged = changed;
    return !changed.isEmpty();
  }

  public synchronized Collection<String> getAddedOrChangedPaths() {
    return addedOrChanged;
  }

  private Map<String, Long> scan() {
    Map<String, Long> result = new HashMap<String, Long>();
    scan(dir, result);
    return result;
  }

  private void scan(File d, Map<String, Long> result) {
    File[] files = d.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        if (recursive) {
          scan(f, result);
        }
      } else if (pathFilter.accept(f) && accepts(f)) {
        result.put(f.getPath(), f.lastModified());
      }
    }
  }

  private boolean accepts(File f) {
    try {
      return byteFilter.accept(Files.readAllBytes(f.toPath()));
    } catch (IOException e) {
      return false;
    }
  }
}
