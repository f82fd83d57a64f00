// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

public class WeakUtil {

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  /** A listener that holds the given one weakly. */
  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(listener);
    return classLoader -> {
      ClassLoaderDestructionListener l = ref.get();
      if (l != null) {
        l.onDestroy(classLoader);
      }
    };
  }
}
