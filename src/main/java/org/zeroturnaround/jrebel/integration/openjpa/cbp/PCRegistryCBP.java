/*
 * Makes a registry class report a reloaded persistent class as unregistered until it is registered
 * again. process patches three points in the target class: the end of its static initializer hands
 * the `_metas` map to PCRegistryHelper, `isRegistered` is rewritten to delegate to the helper, and
 * `register` first clears the helper's flag. PCRegistryHelper is a single class-event listener.
 * When a class with a non-null entry in `metas` is reloaded, it puts that class into
 * `changedClasses`. `isRegistered` answers false for flagged classes and otherwise looks the class
 * up in `metas`.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.integration.openjpa.OpenJPAPlugin;

public class PCRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");

        // insertAfter runs at the end of the static initializer, so `_metas` has already been set
        // up by the class's own static code when it is handed over.
        ctClass.getClassInitializer().insertAfter(PCRegistryHelper.class.getName() + ".init(_metas);");

        // The original body is discarded entirely, and `$1` is the Class argument.
        ctClass.getDeclaredMethod("isRegistered").setBody("return " + PCRegistryHelper.class.getName() + ".isRegistered($1);");
        // The flag is cleared before the original `register` logic runs, so later `isRegistered`
        // calls fall back to the `metas` lookup.
        ctClass.getDeclaredMethod("register").insertBefore(PCRegistryHelper.class.getName() + ".markRegistered($1);");
    }

    public static class PCRegistryHelper extends ClassEventListenerAdapter implements ClassLoaderDestructionListener {

        private static final Logger log = LoggerFactory.getLogger(OpenJPAPlugin.PRODUCT_PREFIX);

        /**
         * Holds the map passed by the most recent `init` call; `isRegistered` and `onClassEvent`
         * read it.
         */
        private static Map<Class<?>, ?> metas;

        // shared between all enhanced PCRegistries, just indicate which classes to scan for changes
        private final static Map<Class<?>, Boolean> changedClasses = Collections.synchronizedMap(new WeakHashMap<>());

        /**
         * Built once when the helper class initializes; its constructor also registers for
         * destruction of the helper's class loader.
         */
        private final static PCRegistryHelper instance = new PCRegistryHelper();

        public static void init(Map<Class<?>, ?> metas) {
            PCRegistryHelper.metas = metas;

            ReloaderFactory.getInstance().addClassReloadListener(instance.weak);

            log.debug("ClassReloadListener registered for PCRegistry");
        }

        public static boolean isRegistered(Class<?> klass) {
            // Any pending reload of `klass` is processed first, so `onClassEvent` can flag it
            // before the check below.
            ReloaderFactory.getInstance().checkAndReload(klass);

            // Example: a class in `metas` is reloaded and flagged, so this returns false; once
            // `register` runs, `markRegistered` removes the flag and this returns true again.
            if (changedClasses.containsKey(klass)) {
                if (log.isTraceEnabled()) {
                    log.trace("PCRegistry.isRegistered for " + MiscUtil.identityToString(klass) + " -> false");
                }
                return false;
            }
            return metas.containsKey(klass);
        }
        public static void markRegistered(Class<?> klass) {
            changedClasses.remove(klass);
        }

        private PCRegistryHelper() {
            super(1000001);

            IntegrationFactory.getInstance().addClassLoaderDestructionListener(getClass().getClassLoader(), WeakUtil.weakCDL(this));
        }

        public void onClassEvent(int eventType, Class klass) {

            // The event type is ignored, and classes without a non-null metadata entry are never
            // flagged.
            if (metas.get(klass) != null) {
                changedClasses.put(klass, Boolean.TRUE);
            }
        }

        public void onDestroy(ClassLoader classLoader) {
            ReloaderFactory.getInstance().removeClassReloadListener(this);
        }
    }
}
