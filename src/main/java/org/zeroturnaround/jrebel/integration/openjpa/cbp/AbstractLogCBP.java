package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.openjpa.EntityManagerFactoryReloader;
import org.zeroturnaround.jrebel.integration.openjpa.OpenJPAPlugin;

public class AbstractLogCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		// warn(Object) hands on to warn(Object, Throwable), so this method sees every warning. While
		// a factory is being recreated on this thread, the warning is logged as info instead.
		ctClass.getDeclaredMethod("warn", cp.get(new String[] { Object.class.getName(), Throwable.class.getName() })).insertBefore(
				"if (MonitorUtil.isActive(\"" + EntityManagerFactoryReloader.EMF_CREATE_MONITOR + "\")) {" +
				"  LoggerFactory.getLogger(\"" + OpenJPAPlugin.PRODUCT_PREFIX + "\").info(\"Suppress: \" + $1, $2);" +
				"  return;" +
				"}");
	}

}
