/*
 * Inserts a call at the start of `parseXML` that passes its first argument and the `repos` field's
 * configuration to MonitoredResourceManager.registerConf.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistenceMetaDataFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        // `repos` is resolved as a field of the patched class.
        ctClass.getDeclaredMethod("parseXML").insertBefore(MonitoredResourceManager.class.getName() + ".registerConf($1, repos.getConfiguration());");

    }

}
