// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.watcher;

public interface ResourceByteFilter {

  boolean accept(byte[] bytes);
}
