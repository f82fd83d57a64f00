// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.watcher;

import java.io.File;

public interface PathFilter {

  boolean accept(File file);
}
