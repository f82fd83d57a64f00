// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;

public class ReflectionUtil {

  /** Calls the public method of that name with no arguments. */
  public static Object invoke(Object target, String methodName) {
    try {
      Method m = target.getClass().getMethod(methodName);
      m.setAccessible(true);
      return m.invoke(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not invoke " + methodName + " on " + target, e);
    }
  }
}
