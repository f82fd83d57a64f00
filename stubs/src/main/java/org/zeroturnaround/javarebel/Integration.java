// Stand-in for the reloading agent's SDK (see README.md). It is also the agent's class file
// transformer: each registered processor runs on the class of exactly its name as that class loads.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class Integration implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("agent");

  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();
  private final Set<ClassLoader> registered = Collections.synchronizedSet(WeakUtil.<ClassLoader> createWeakHashSet());
  private final Set<ClassLoader> disabled = Collections.synchronizedSet(WeakUtil.<ClassLoader> createWeakHashSet());
  private final Map<ClassLoader, Map<String, Class<?>>> reloadable = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, Class<?>>>());

  Integration() {
  }

  /**
   * This stub ignores the class loader argument, so the processor runs on a class of that name in
   * every loader that is not disabled, unlike the agent, which applies it only to classes of the
   * given loader.
   */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    processors.computeIfAbsent(className, k -> new CopyOnWriteArrayList<ClassBytecodeProcessor>()).add(processor);
  }

  /**
   * This stub ignores the resource source and only records the loader, unlike the agent, which
   * uses the source to look up that loader's class files.
   */
  public void registerClassLoader(ClassLoader cl, ClassResourceSource source) {
    if (cl != null) {
      registered.add(cl);
    }
  }

  public boolean isRegisteredClassLoader(ClassLoader cl) {
    return cl != null && registered.contains(cl);
  }

  public void disablePlugins(ClassLoader cl) {
    disabled.add(cl);
  }

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    // This stand-in never destroys a class loader, so no listener is ever called.
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytes, ProtectionDomain pd) {
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      Class<?> klass = (Class<?>) define.invoke(cl, name, bytes, 0, bytes.length, pd);
      reloadable.computeIfAbsent(cl, k -> new ConcurrentHashMap<String, Class<?>>()).put(name, klass);
      log.info("Defined reloadable class {} in {}", name, cl);
      return klass;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not define " + name, e);
    }
  }

  public Class<?> findReloadableClass(ClassLoader cl, String name) {
    Map<String, Class<?>> classes = reloadable.get(cl);
    return classes == null ? null : classes.get(name);
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (loader == null || internalName == null) {
      return null;
    }
    registered.add(loader);
    String name = internalName.replace('/', '.');
    ReloaderFactory.getInstance().loaded(loader, name);
    List<ClassBytecodeProcessor> list = processors.get(name);
    if (list == null || disabled.contains(loader)) {
      return null;
    }
    byte[] result = bytes;
    for (ClassBytecodeProcessor processor : list) {
      try {
        result = processor.process(loader, name, result);
        log.info("Processed {} with {}", name, processor.getClass().getName());
      } catch (Throwable t) {
        log.error("Processor {} failed on {}, the class loads unchanged", processor.getClass().getName(), name, t);
        return null;
      }
    }
    return result;
  }
}
