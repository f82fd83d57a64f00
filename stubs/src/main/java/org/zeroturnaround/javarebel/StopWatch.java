// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel;

public class StopWatch {

  private final Logger log;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  public void stop() {
    if (log.isDebugEnabled()) {
      log.debug(name + " took " + (System.nanoTime() - start) / 1000000 + " ms");
    }
  }
}
