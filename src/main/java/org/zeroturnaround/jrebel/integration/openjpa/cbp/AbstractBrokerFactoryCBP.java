/*
 * Rewrites the class's loadPersistentTypes method at load time so that a static check in
 * EntityManagerFactoryReloadChecker runs first with the instance and the first argument, and the
 * original body is skipped whenever that check returns true.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.openjpa.EntityManagerFactoryReloadChecker;

public class AbstractBrokerFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
        CtMethod loadPersistentTypes = ctClass.getDeclaredMethod("loadPersistentTypes");
        // Replaces the whole modifier set with public alone, so any other flag the method carried
        // is cleared too.
        loadPersistentTypes.setModifiers(AccessFlag.PUBLIC);
        loadPersistentTypes.insertBefore(
             "if (" + EntityManagerFactoryReloadChecker.class.getName() + ".queueLoadPersistentTypes($0, $1)) return;");
    }
}
