/*
 * Registers each OpenJPA configuration with JRebel's resource monitor just before annotation
 * metadata is parsed.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationPersistenceMetaDataParserCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Passes the parse method's first argument and the parser's _conf field; getDeclaredMethod
    // fails if no parse method is declared.
    ctClass.getDeclaredMethod("parse").insertBefore(
      MonitoredResourceManager.class.getName() + ".registerConf($1, _conf);"
    );
  }

}
