// Stand-in for the reloading agent's SDK (see README.md): accepts paths under the source's directory.
package org.zeroturnaround.javarebel.watcher;

import java.io.File;

import org.zeroturnaround.javarebel.RebelSource;

public class RebelSourcePathFilter implements PathFilter {

  private final String dir;

  public RebelSourcePathFilter(RebelSource source) {
    this.dir = source.getDir().getAbsolutePath() + File.separator;
  }

  public boolean accept(File file) {
    return file.getAbsolutePath().startsWith(dir);
  }
}
