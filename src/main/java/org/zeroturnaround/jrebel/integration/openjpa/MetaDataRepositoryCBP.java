/*
 * Rewrites a metadata repository class with Javassist so that its cached metadata follows class
 * reloads. Each constructor registers the instance as a class-reload listener through a weak
 * reference. onClassEvent marks reloaded classes that already have cached metadata in a
 * synchronized weak map. The injected start of getMetaData runs a reload check, and if the class
 * is marked, it re-adds the metadata with the old access type.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.SerialVersionUID;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MetaDataRepositoryCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source strings use short names such as Map,
		// WeakReference, ReloaderFactory and Logger.
		cp.importPackage("java.io");
		cp.importPackage("java.lang.ref");
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		SerialVersionUID.setSerialVersionUID(ctClass);
		
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

		String fieldChangedClasses = "__changedClasses";
		// The field is transient, so serialization skips it, and its weak keys do not keep
		// reloaded classes alive.
		ctClass.addField(CtField.make("private transient Map " + fieldChangedClasses + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));

		CtConstructor cs[] = ctClass.getConstructors();
		for (int i = 0; i < cs.length; i++) {
			// Registration runs after each constructor body, and the weak reference keeps the
			// listener list from holding the repository alive.
			cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));");
		}

		// After deserialization the transient map would be null, so readResolve recreates it.
		ctClass.addMethod(CtNewMethod.make(
				"private Object readResolve() throws ObjectStreamException {  " + fieldChangedClasses + " = Collections.synchronizedMap(new WeakHashMap());"
						+ "  return this;" + "}", ctClass));

		ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

		// Classes with no cached metadata are ignored, so only classes the repository already
		// knows get marked.
		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) "
				+ " {  if (getCachedMetaData(klass) != null) {    " + fieldChangedClasses + ".put(klass, Boolean.TRUE);"
				+ "    Logger log = LoggerFactory.getInstance().productPrefix(\"" + OpenJPAPlugin.PRODUCT_PREFIX + "\");"
				+ "    if (log.isTraceEnabled())"
				+ "      log.trace(MiscUtil.identityToString(this) + \" detected changed class \" + MiscUtil.identityToString(klass));" + "  }" + "}",
				ctClass));

		// remove both tests for a mark and clears it, so each recorded change leads to one rebuild
		// of that class's metadata.
		ctClass.getDeclaredMethod("getMetaData",
				cp.get(new String[] { Class.class.getName(), ClassLoader.class.getName(), boolean.class.getName() })).insertBefore(
				"{  Class klass = $1;"
						+ "  org.apache.openjpa.meta.ClassMetaData meta = getCachedMetaData(klass);"
						+ "  if (meta != null) {"
						+ "    ReloaderFactory.getInstance().checkAndReload(klass);"
						+ "    if ("
						+ fieldChangedClasses
						+ ".remove(klass) != null) {"
						+ "      addMetaData(klass, meta.getAccessType());"
						+ "      Logger log = LoggerFactory.getInstance().productPrefix(\""
						+ OpenJPAPlugin.PRODUCT_PREFIX + "\");"
						+ "      if (log.isTraceEnabled())"
						+ "        log.trace(MiscUtil.identityToString(this) + \" updated metadata for \" + MiscUtil.identityToString(klass));"
						+ "    }" + "  }" + "}");
	}
}
