// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader classLoader);
}
