// Stand-in for the reloading agent's SDK (see README.md). It reports a class as reloaded when its
// .class file changed on disk since the class was loaded or last checked; it does not redefine it.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class ReloaderFactory {

  private static final int RELOADED = 1;

  private static final ReloaderFactory instance = new ReloaderFactory();

  private final List<Runnable> beforeReloadChecks = new CopyOnWriteArrayList<Runnable>();
  private final List<WeakReference<? extends ClassEventListener>> listeners = new CopyOnWriteArrayList<WeakReference<? extends ClassEventListener>>();
  private final ThreadLocal<Boolean> checking = new ThreadLocal<Boolean>();
  /** Per loader and class name: when the class was loaded, then the file time last seen. */
  private final Map<ClassLoader, Map<String, Long>> stamps = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, Long>>());

  public static ReloaderFactory getInstance() {
    return instance;
  }

  public void addBeforeReloadCheck(Runnable check) {
    beforeReloadChecks.add(check);
  }

  public void addClassReloadListener(WeakReference<? extends ClassEventListener> listener) {
    listeners.add(listener);
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    listeners.removeIf(ref -> ref.get() == null || ref.get() == listener);
  }

  public boolean checkAndReload(Class<?> klass) {
    if (checking.get() == null) {
      checking.set(Boolean.TRUE);
      try {
        for (Runnable check : beforeReloadChecks) {
          check.run();
        }
      } finally {
        checking.remove();
      }
    }
    ClassLoader loader = klass.getClassLoader();
    File file = loader == null ? null : ResourceUtil.getFileFromURL(loader.getResource(klass.getName().replace('.', '/') + ".class"));
    if (file == null) {
      return false;
    }
    long modified = file.lastModified();
    Map<String, Long> classes = stampsOf(loader);
    Long last = classes.putIfAbsent(klass.getName(), modified);
    if (last == null || modified <= last) {
      return false;
    }
    classes.put(klass.getName(), modified);
    for (WeakReference<? extends ClassEventListener> ref : listeners) {
      ClassEventListener listener = ref.get();
      if (listener != null) {
        listener.onClassEvent(RELOADED, klass);
      }
    }
    return true;
  }

  void loaded(ClassLoader loader, String className) {
    stampsOf(loader).put(className, System.currentTimeMillis());
  }

  private Map<String, Long> stampsOf(ClassLoader loader) {
    return stamps.computeIfAbsent(loader, k -> new ConcurrentHashMap<String, Long>());
  }
}
