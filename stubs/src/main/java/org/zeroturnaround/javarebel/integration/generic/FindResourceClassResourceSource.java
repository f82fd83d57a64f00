// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;

import org.zeroturnaround.javarebel.ClassResourceSource;

public class FindResourceClassResourceSource implements ClassResourceSource {

  private final ClassLoader cl;

  public FindResourceClassResourceSource(ClassLoader cl) {
    this.cl = cl;
  }

  public URL getClassResource(String className) {
    return cl.getResource(className.replace('.', '/') + ".class");
  }
}
