// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.integration.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClassReflectionUtil {

  /** The class, its superclasses and all their interfaces. */
  public static Set<Class<?>> getClassHierarchy(Class<?> klass) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      addWithInterfaces(result, c);
    }
    return result;
  }

  private static void addWithInterfaces(Set<Class<?>> result, Class<?> c) {
    if (result.add(c)) {
      for (Class<?> i : c.getInterfaces()) {
        addWithInterfaces(result, i);
      }
    }
  }
}
