/*
 * Patches the OpenJPA metadata factory so that, when its files or URLs are set, each entry is
 * recorded in a shared JPAScanContext and widened with the JRebel class-path source directories
 * mapped to it. Those directories are appended to the same collection so OpenJPA also scans them.
 * The injected addRebelUrls method is added before the setter patches that call it. The scan
 * context is completed just before persistent type names are parsed, so all setter calls must
 * happen before that parse.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.openjpa.Util;

public class AbstractCFMetaDataFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.integration.openjpa");

    // One scan context per factory instance collects every scanned file, URL and source; each
    // injected snippet below reads or writes this field.
    ctClass.addField(CtField.make("private final JPAScanContext sc = new JPAScanContext();", ctClass));
    
    // Each URL is normalized by Util.fixURL, then recorded with its sources; a source that yields
    // a malformed file: URL is logged and skipped. For example, one URL mapped to two sources adds
    // two URLs. New URLs go into extra and are added only after the loop, so urls is not changed
    // while it is being iterated.
    ctClass.addMethod(CtMethod.make(
        "private void addRebelUrls() {" +
        "  Collection extra = new ArrayList();" +
        "  for (Iterator it = urls.iterator(); it.hasNext();) {" +
        "    URL url = (URL) it.next();" +
        "    url = " + Util.class.getName() + ".fixURL(url);" +
        "    sc.addScanned(url);" +
        "    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);" +
        "    if (sources != null) {" +
        "      for (int i = 0; i < sources.length; i++) {" +
        "        sc.addScanned(sources[i]);" +
        "        try {" +
        "          extra.add(new URL(\"file:\" + sources[i].getDir()));" +
        "        } catch (MalformedURLException e) {" +
        "          LoggerFactory.getLogger(\"openJPA\").warn(\"malformed source for \" + url, e);" +
        "        }" +
        "      }" +
        "    }" +
        "  }" +
        "  urls.addAll(extra);" +
        "}"
    , ctClass));
    
    CtMethod[] ms = ctClass.getDeclaredMethods();
    for (CtMethod m : ms) {
      if (m.getName().equals("setFiles")) {
        // Every declared overload named setFiles gets this tail; source directories are gathered
        // and appended after iteration, as in addRebelUrls.
        m.insertAfter(
          "if (files == null)" +
          "  return;" +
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
    for (CtMethod m : ms) {
      if (m.getName().equals("setURLs")) {
        // Runs after the original setter has stored the URLs; null means nothing to extend.
        m.insertAfter("if (urls != null) addRebelUrls();");
      }
    }
    
    // Runs before any type names are read, so the scan context is completed with the repository
    // configuration first.
    ctClass.getDeclaredMethod("parsePersistentTypeNames").insertBefore(
      "sc.complete(repos.getConfiguration());"
    );
    
  }
}
