// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel;

public class IntegrationFactory {

  private static final Integration instance = new Integration();

  public static Integration getInstance() {
    return instance;
  }
}
