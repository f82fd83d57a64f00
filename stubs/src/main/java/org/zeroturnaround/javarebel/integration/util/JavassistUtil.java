// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.integration.util;

import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;

public class JavassistUtil {

  /** The first declared method of that name and parameter type names, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] paramTypeNames) throws NotFoundException {
    StringBuilder params = new StringBuilder("(");
    for (String paramTypeName : paramTypeNames) {
      params.append(Descriptor.of(paramTypeName));
    }
    String prefix = params.append(')').toString();
    for (CtMethod m : ctClass.getDeclaredMethods(name)) {
      if (m.getMethodInfo2().getDescriptor().startsWith(prefix)) {
        return m;
      }
    }
    return null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (f.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }
}
