// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.integration.generic;

public interface UpdateChecker {

  boolean updated();
}
