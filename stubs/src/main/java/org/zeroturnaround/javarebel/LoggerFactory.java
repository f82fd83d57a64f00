// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  private static final LoggerFactory instance = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return instance;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public Logger productPrefix(String name) {
    return getLogger(name);
  }
}
