// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.watcher;

import java.io.File;

public class ClassFilePathFilter implements PathFilter {

  public static final ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  public boolean accept(File file) {
    return file.getName().endsWith(".class");
  }
}
