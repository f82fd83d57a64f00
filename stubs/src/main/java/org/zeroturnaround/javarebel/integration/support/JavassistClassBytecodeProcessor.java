// Stand-in for the reloading agent's SDK (see README.md): turns the bytes into a CtClass from a
// pool that sees the loading class loader's classes and the plugin's, and back.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    ClassPool cp = new ClassPool(true);
    if (cl != null) {
      cp.appendClassPath(new LoaderClassPath(cl));
    }
    cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }
}
