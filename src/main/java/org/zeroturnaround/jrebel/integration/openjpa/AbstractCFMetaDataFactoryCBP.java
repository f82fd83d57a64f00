/*
 * Rewrites a metadata factory class with Javassist by adding a per-instance scan context. The
 * context is filled from the injected setFiles code, which also adds extra directories to the file
 * list. It is then completed at the start of parsePersistentTypeNames.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractCFMetaDataFactoryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the injected source strings against these packages, so names like File,
    // RebelSource and JPAScanContext can stay unqualified.
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.integration.openjpa");

    ctClass.addField(
        CtField.make(
        "private final JPAScanContext sc = new JPAScanContext();",
        ctClass)
    );

    CtMethod[] ms = ctClass.getDeclaredMethods();
    for (CtMethod m : ms) {
      // Matching is by name only, so every declared setFiles overload gets the appended code.
      if (m.getName().equals("setFiles")) {
        // Extra directories are collected first and added after the loop, so this.files is not
        // changed while it is being iterated.
        m.insertAfter(
          "if (files == null)  return;" +
          "Collection extra = new ArrayList();" +
          "for (Iterator it = this.files.iterator(); it.hasNext();) {" +
          "  File f = (File) it.next();" +
          "  sc.addScanned(f);" +
          "  RebelSource[] s = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(f);" +
          "  if (s != null)" +
          "    for (int i = 0; i < s.length; i++) {" +
          "      sc.addScanned(s[i]);" +
          "      extra.add(s[i].getDir());" +
          "    }" +
          "}" +
          "this.files.addAll(extra);"
        );
      }
    }

    // Runs before the original body; Javassist throws NotFoundException if the class has no such
    // method.
    ctClass.getDeclaredMethod("parsePersistentTypeNames").insertBefore("sc.complete(repos.getConfiguration());");
  }
}
