/*
 * Rewrites the OpenJPA entity manager factory class with Javassist so it can work with a reloader:
 * it adds the JrEntityManagerFactory interface, a transient reloader field with its setter, hooks
 * around createEntityManager, and the jrCreateEntityManager and jrReset methods. The reloader must
 * be set through jrSetEntityManagerFactoryReloader before createEntityManager runs; until then
 * each call only logs a warning. createEntityManager is looked up as the jakarta
 * SynchronizationType overload, then the javax one, then the Map-only overload, and the injected
 * code is matched to whichever one is found.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.integration.openjpa.JrEntityManagerFactory;

public class EntityManagerFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source strings use short names such as VersionStats,
    // BrokerFactory, Map and the reloader types, so they must come before every make and insert
    // call that compiles those strings.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.integration.openjpa");
    cp.importPackage("org.apache.openjpa.kernel");
    cp.importPackage("org.apache.openjpa.persistence");
    cp.importPackage("java.util");

    // getClass() is evaluated on the new object, so the reported version comes from the class
    // actually instantiated.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"openjpa\", getClass());");

    ctClass.addInterface(cp.get(JrEntityManagerFactory.class.getName()));

    // Transient keeps the reloader out of the serialized form; the field stays null until the
    // setter below is called.
    ctClass.addField(CtField.make("private transient EntityManagerFactoryReloader jrReloader;", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrSetEntityManagerFactoryReloader(EntityManagerFactoryReloader reloader) {" +
        "  this.jrReloader = reloader;" +
        "}", ctClass));

    try {
      //jakarta.persistence API
      CtMethod createEntityManager = JavassistUtil.getDeclaredMethod(ctClass, "createEntityManager", new String[]{"jakarta.persistence.SynchronizationType", Map.class.getName()});

      // A null result means there is no jakarta overload; the javax lookup throws
      // NotFoundException if that type or method is also absent, which sends control to the catch
      // branch.
      if (createEntityManager == null) {
        //javax.persistence API
        createEntityManager = ctClass.getDeclaredMethod("createEntityManager", cp.get(new String[]{"javax.persistence.SynchronizationType", Map.class.getName()}));
      }

      // This runs before the original body, so configuration is reloaded before the entity manager
      // is built; the RuntimeException exists only to give the warning a stack trace.
      createEntityManager.insertBefore("if (jrReloader != null) {" +
          "  jrReloader.checkAndReloadConf();" +
          "} else {" +
          "  LoggerFactory.getLogger(\"openJPA\").warn(\"Reloader missing, manual init?\", new RuntimeException());" +
          "}");

      // $_ is the returned entity manager and $$ passes both original arguments on, so the
      // reloader gets the synchronization type and the property map.
      createEntityManager.insertAfter("if (jrReloader != null && $_ != null) {" +
          "  jrReloader.createdEntityManager($_, $$);" +
          "}");

      // The cast uses the parameter type that was actually found, so this Object-typed method
      // compiles for either the jakarta or the javax variant.
      ctClass.addMethod(CtNewMethod.make("public void jrCreateEntityManager(Object synchronizationType, Map props) {" +
          "  createEntityManager((" + createEntityManager.getParameterTypes()[0].getName() + ")synchronizationType, props);" +
          "}", ctClass));

    } catch (NotFoundException e) {

      //API without SynchronizationType
      CtMethod createEntityManager = ctClass.getDeclaredMethod("createEntityManager", cp.get(new String[]{Map.class.getName()}));

      createEntityManager.insertBefore("if (jrReloader != null) {" +
          "  jrReloader.checkAndReloadConf();" +
          "} else {" +
          "  LoggerFactory.getLogger(\"openJPA\").warn(\"Reloader missing, manual init?\", new RuntimeException());" +
          "}");

      // This overload has no synchronization type, so null fills that slot before the property
      // map.
      createEntityManager.insertAfter("if (jrReloader != null && $_ != null) {" +
          "  jrReloader.createdEntityManager($_, null, $$);" +
          "}");

      // The synchronizationType argument is ignored because the target overload only takes the
      // map.
      ctClass.addMethod(CtNewMethod.make("public void jrCreateEntityManager(Object synchronizationType, Map props) {" +
          "  createEntityManager(props);" +
          "}", ctClass));
    }

    // jrReset drops the cached plan, cache and query cache, then swaps broker factories: this
    // instance takes backFill's, and backFill gets the one this instance held, so the final close
    // acts on that previous broker factory.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReset(JrEntityManagerFactory backFill) {" +
        "  " + ctClass.getName() + " other = (" + ctClass.getName() + ")backFill;" +
        "  this._plan = null;" +
        "  this._cache = null;" +
        "  this._queryCache = null;" +
        (!JavassistUtil.hasDeclaredField(ctClass, "_metaModel") ? "" : "  this._metaModel = null;") +
        "  BrokerFactory bf = getBrokerFactory();" +
        "  setBrokerFactory(other.getBrokerFactory());" +
        "  other.setBrokerFactory(bf);" +
        "  other.close();" +
        "}", ctClass));
  }
}
