/*
 * Patches a transformer class at load time in two ways. Each constructor that calls a superclass
 * constructor gets code appended that disables plugins for its third argument, a class loader, and
 * logs which loader the instance uses. Inside transform0, each warn call is rewritten into an info
 * log under the plugin's product prefix. The imported packages let the injected source use short
 * names such as IntegrationFactory, Logger and MiscUtil.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.openjpa.OpenJPAPlugin;

public class PCClassFileTransformerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		CtConstructor[] ctCtors = ctClass.getConstructors();
		for (int i = 0; i < ctCtors.length; i++)
		{
			// Constructors that delegate through this(...) are skipped, so the appended code runs
			// once per object rather than again in each chained constructor.
			if (ctCtors[i].callsSuper()) {
				ctCtors[i].insertAfter(
						"IntegrationFactory.getInstance().disablePlugins($3);" +
						"Logger log = LoggerFactory.getLogger(\"" + OpenJPAPlugin.PRODUCT_PREFIX + "\");" +
						"log.info(\"Transformer \" +  MiscUtil.identityToString($0) + \" uses cl : \" + MiscUtil.identityToString($3));");
			}
		}
		
		ctClass.getDeclaredMethod("transform0").instrument(
			new ExprEditor()
			{
				public void edit(MethodCall mc) throws CannotCompileException
				{
					// Calls are matched by method name only, so a warn call on any receiver in
					// transform0 is rewritten, keeping its first two arguments.
					if ("warn".equals(mc.getMethodName()))
						// Turn the transformer's warnings into info log statements.
						mc.replace("LoggerFactory.getLogger(\"" + OpenJPAPlugin.PRODUCT_PREFIX + "\").info(\"Suppress: \" + $1, $2);");
				}
			});
	}

}
