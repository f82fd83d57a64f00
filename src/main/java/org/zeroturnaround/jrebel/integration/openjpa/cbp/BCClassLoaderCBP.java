/*
 * Makes OpenJPA's bytecode class loader JRebel-aware. Every constructor registers the new loader
 * with JRebel, and findClass is rewritten so that classes it defines become reloadable. JRebel's
 * reloadable version of a class is also returned before the original lookup runs.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BCClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    // Inserted after each constructor body, so the loader is fully initialized before JRebel gets
    // it as a resource source.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter(
        "IntegrationFactory.getInstance()" +
        "  .registerClassLoader($0, new FindResourceClassResourceSource($0));");
    }
    

    CtMethod m = ctClass.getDeclaredMethod("findClass");
    m.instrument(new ExprEditor() {
      public void edit(final MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          // Keeps the first two arguments of the original defineClass call, the name and the
          // bytes, and passes null as the last argument.
          m.replace("$_ = IntegrationFactory.getInstance().defineReloadableClass($0, $1, $2, null);");          
        }
      }
    });
    // Added after instrumentation, so this prologue is not edited. An already loaded class wins,
    // then JRebel's reloadable class; only if both are null does the original findClass body run.
    m.insertBefore(
      "{" +
      "  Class result = findLoadedClass($1);" +
      "  if (result != null)" +
      "    return result;" +
      "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "  if (result != null)" +
      "    return result;" +
      "}");
  }
}
