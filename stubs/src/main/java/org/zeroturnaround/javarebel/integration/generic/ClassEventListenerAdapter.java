// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public abstract class ClassEventListenerAdapter implements ClassEventListener {

  /** This listener held weakly, for ReloaderFactory.addClassReloadListener. */
  public final WeakReference<ClassEventListener> weak = new WeakReference<ClassEventListener>(this);

  private final int priority;

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
  }

  public int priority() {
    return priority;
  }
}
