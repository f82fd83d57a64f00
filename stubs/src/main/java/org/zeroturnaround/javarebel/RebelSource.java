// Stand-in for the reloading agent's SDK (see README.md): a source directory named by a rebel.xml.
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {

  private final File dir;

  RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }
}
