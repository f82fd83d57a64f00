/*
 * Rewrites the OpenJPA entity manager class with Javassist so a reloader can refresh it: most
 * public methods first ask the reloader to check for a reload. Added jr methods let the reloader
 * be attached and read back, and copy state from a replacement instance.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.openjpa.JrEntityManager;

public class EntityManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.jrebel.integration.openjpa");
    cp.importPackage("org.apache.openjpa.kernel");
    cp.importPackage("org.apache.openjpa.persistence");

    ctClass.addInterface(cp.get(JrEntityManager.class.getName()));

    ctClass.addField(CtField.make("private transient EntityManagerReloader jrReloader;", ctClass));

    // Only methods declared in this class are visited, and the loop runs before the jr methods are
    // added, so those methods never trigger a reload check; isOpen and close are skipped so they
    // work without prompting a reload.
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (!method.getName().equals("isOpen")
          && !method.getName().equals("close")
          && Modifier.isPublic(method.getModifiers())) {
        // The null check leaves instances with no attached reloader behaving as before.
        method.insertBefore("if (jrReloader != null) {" +
            "  jrReloader.checkAndReload();" +
            "}");
      }
    }

    // Re-initializes this manager with backFill's factory and its broker's delegate, then clears
    // _plans so plans built for the previous state are not reused.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReset(JrEntityManager backFill) {" +
        "  " + ctClass.getName() + " other = (" + ctClass.getName() + ")backFill;" +
        "  initialize(other._emf, other._broker.getDelegate());" +
        "  _plans.clear();" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrSetInvocationHandler(EntityManagerReloader reloader) {" +
        "  this.jrReloader = reloader;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public EntityManagerReloader jrGetEntityManagerReloader() {" +
        "  return this.jrReloader;" +
        "}", ctClass));
  }
}
