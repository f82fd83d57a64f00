// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  int priority();

  void onClassEvent(int eventType, Class klass);
}
