/*
 * Uses Javassist to rewrite a metadata repository class so that it refreshes cached entity
 * metadata after a class is reloaded. Each constructor of the patched class registers the instance
 * as a class-reload listener. Reload events for classes that already have cached metadata are
 * recorded in a weak, synchronized map. The patched getMetaData consumes that map before its own
 * body runs. readResolve rebuilds the map, because the field is transient.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.SerialVersionUID;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.openjpa.OpenJPAPlugin;

public class MetaDataRepositoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below use short names such as Map,
    // WeakReference, ReloaderFactory, Logger and MiscUtil.
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The serial version UID is fixed before any members are added, so the added field and methods
    // do not alter the class's serialized identity.
    SerialVersionUID.setSerialVersionUID(ctClass);

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    String fieldChangedClasses = "__changedClasses";
    // Changed classes are used as weak keys
    ctClass.addField(CtField.make("private transient Map " + fieldChangedClasses + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    CtConstructor[] cs = ctClass.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      // The code is inserted after each constructor body, so registration happens only once the
      // instance is built, and the listener is passed wrapped in a WeakReference.
      cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));");
    }

    // A transient field is null after deserialization, so this restores an empty map before the
    // instance is used.
    ctClass.addMethod(CtNewMethod.make("private Object readResolve() throws ObjectStreamException {"
                                         + "  " + fieldChangedClasses + " = Collections.synchronizedMap(new WeakHashMap());"
                                         + "  return this;"
                                         + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() { return 1000; }", ctClass));

    // eventType is ignored, so any event marks the class, but only classes that already have
    // cached metadata are recorded.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {"
                                           + "  if (getCachedMetaData(klass) != null) {"
                                           + "    " + fieldChangedClasses + ".put(klass, Boolean.TRUE);"
                                           + "    Logger log = LoggerFactory.getLogger(\"" + OpenJPAPlugin.PRODUCT_PREFIX + "\");"
                                           + "    if (log.isTraceEnabled())"
                                           + "      log.trace(MiscUtil.identityToString(this) + \" detected changed class \" + MiscUtil.identityToString(klass));"
                                           + "  }"
                                           + "}", ctClass));
    // checkAndReload runs first so a pending reload can fire onClassEvent before the map is read.
    // For example, after entity A reloads, A is put in the map, the next getMetaData(A, ...)
    // removes it and re-adds metadata with the old access type, and later calls skip that step
    // until A changes again.
    ctClass.getDeclaredMethod("getMetaData", cp.get(new String[] { Class.class.getName(), ClassLoader.class.getName(), boolean.class.getName() }))
           .insertBefore("{"
                       + "  Class klass = $1;"
                       + "  org.apache.openjpa.meta.ClassMetaData meta = getCachedMetaData(klass);"
                       + "  if (meta != null) {"
                       + "    ReloaderFactory.getInstance().checkAndReload(klass);"
                       + "    if (" + fieldChangedClasses + ".remove(klass) != null) {"
                       + "      addMetaData(klass, meta.getAccessType());"
                       + "      Logger log = LoggerFactory.getLogger(\"" + OpenJPAPlugin.PRODUCT_PREFIX + "\");"
                       + "      if (log.isDebugEnabled())"
                       + "        log.debug(MiscUtil.identityToString(this) + \" updated metadata for \" + MiscUtil.identityToString(klass));"
                       + "    }"
                       + "  }"
                       + "}");
  }

}
