package org.zeroturnaround.jrebel.integration.openjpa;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class PCRegistryCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Runs at the end of the registry's static initializer, after _metas is assigned, so the
    // helper sees the registry's own map rather than null.
    ctClass.getClassInitializer().insertAfter(PCRegistryHelper.class.getName() + ".init(_metas);");

    // a class that changed since its registration is reported as not registered until it registers again
    ctClass.getDeclaredMethod("isRegistered").setBody("return " + PCRegistryHelper.class.getName() + ".isRegistered($1);");
    // Clears the changed mark before the original body runs, so once a reloaded class registers
    // again, isRegistered answers from metas.
    ctClass.getDeclaredMethod("register").insertBefore(PCRegistryHelper.class.getName() + ".markRegistered($1);");
  }

  public static class PCRegistryHelper implements ClassEventListener {
    private static final Logger log = LoggerFactory.getInstance().productPrefix(OpenJPAPlugin.PRODUCT_PREFIX);

    /**
     * The registry's map of registered persistence-capable classes.
     */
    private static Map metas;

    /**
     * Changed classes.
     */
    private static final Map changedClasses = Collections.synchronizedMap(new WeakHashMap());

    /** Listener instance. */
    private static final PCRegistryHelper instance = new PCRegistryHelper();

    /**
     * Keeps the registry's metadata map and registers the class reload listener.
     */
    public static void init(Map meta) {
      metas = meta;

      // The listener is passed weakly; the static instance field keeps it reachable while this
      // helper class is loaded.
      ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(instance));
      if (log.isTraceEnabled()) {
        log.trace("ClassReloadListener registered for PCRegistry");
      }
    }

    /** Check whether persistent entity is registered, considering reload shortly before the call took place. */
    public static boolean isRegistered(Class klass) {
      // reload the class first if it has changed
      ReloaderFactory.getInstance().checkAndReload(klass);

      // A changed class still has its old entry in metas, so this check must come before the map
      // lookup.
      if (changedClasses.containsKey(klass)) {
        if (log.isTraceEnabled()) {
          log.trace("PCRegistry.isRegistered for " + MiscUtil.identityToString(klass) + " -> false");
        }
        return false;
      }

      return metas.containsKey(klass);
    }

    /** Mark class registered again, so it is no longer treated as changed. */
    public static void markRegistered(Class klass) {
      changedClasses.remove(klass);
    }

    //-----------------------------------------------------------------
    // Instance details.
    //-----------------------------------------------------------------

    private PCRegistryHelper() {
    }

    public int priority() {
      return 0;
    }

    /**
     * Listener event handler. Marks a registered class as changed.
     */
    public void onClassEvent(int eventType, Class klass) {
      // Only classes already holding a non-null entry are marked; events for other classes are
      // ignored.
      if (metas.get(klass) != null) {
        changedClasses.put(klass, Boolean.TRUE);
      }
    }
  }
}
