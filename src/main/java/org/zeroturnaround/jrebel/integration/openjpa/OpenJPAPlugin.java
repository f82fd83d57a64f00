/*
 * Registers one processor per targeted OpenJPA or serp class with the integration framework, using
 * the plugin's own class loader and keying each processor by the fully qualified name of the class
 * it handles. Processing for AbstractCFMetaDataFactory can be switched off by configuration.
 * checkDependencies tests for two OpenJPA classes, and the remaining methods return fixed
 * metadata, with null for author and website.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.AbstractBrokerFactoryCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.AbstractCFMetaDataFactoryCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.AbstractLogCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.AnnotationPersistenceMetaDataParserCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.BCClassLoaderCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.EntityManagerFactoryImplCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.EntityManagerImplCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.MetaDataRepositoryCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.PCClassFileTransformerCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.PCRegistryCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.PersistenceMetaDataFactoryCBP;
import org.zeroturnaround.jrebel.integration.openjpa.cbp.PersistenceProviderImplCBP;

public class OpenJPAPlugin implements Plugin {

  /**
   * Also used by JPAWrapper as its logger name, so its messages are grouped under this prefix.
   */
  public static final String PRODUCT_PREFIX = "openJPA";

  @Override
  public void preinit() {
    // the plugin's own class loader is used for registering the processors
    ClassLoader cl = getClass().getClassLoader();
    // Processors are registered by class name rather than by Class object, so preinit itself
    // references no OpenJPA class.
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "org.apache.openjpa.persistence.PersistenceProviderImpl", new PersistenceProviderImplCBP());
    integration.addIntegrationProcessor(cl, "org.apache.openjpa.kernel.AbstractBrokerFactory", new AbstractBrokerFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.apache.openjpa.persistence.EntityManagerFactoryImpl", new EntityManagerFactoryImplCBP());
    integration.addIntegrationProcessor(cl, "org.apache.openjpa.persistence.EntityManagerImpl", new EntityManagerImplCBP());
    integration.addIntegrationProcessor(cl, "org.apache.openjpa.persistence.AnnotationPersistenceMetaDataParser", new AnnotationPersistenceMetaDataParserCBP());
    integration.addIntegrationProcessor(cl, "org.apache.openjpa.persistence.PersistenceMetaDataFactory", new PersistenceMetaDataFactoryCBP());

    // scanning integration can be disabled by configuration
    if (!ConfigurationFactory.getInstance().getBoolean("rebel.openjpa.disable_scanning")) {
      // Skipped when the rebel.openjpa.disable_scanning property reads true; every other processor
      // is registered unconditionally.
      integration.addIntegrationProcessor(cl, "org.apache.openjpa.meta.AbstractCFMetaDataFactory", new AbstractCFMetaDataFactoryCBP());
    }

    integration.addIntegrationProcessor(cl, "org.apache.openjpa.meta.MetaDataRepository", new MetaDataRepositoryCBP());

    integration.addIntegrationProcessor(cl, "org.apache.openjpa.enhance.PCRegistry", new PCRegistryCBP());

    // serp.bytecode is the bytecode library that OpenJPA's enhancer builds on, so its class loader
    // is targeted alongside the OpenJPA classes.
    integration.addIntegrationProcessor(cl, "serp.bytecode.BCClassLoader", new BCClassLoaderCBP());

    integration.addIntegrationProcessor(cl, "org.apache.openjpa.enhance.PCClassFileTransformer", new PCClassFileTransformerCBP());
    integration.addIntegrationProcessor(cl, "org.apache.openjpa.lib.log.AbstractLog", new AbstractLogCBP());
  }

  /**
   * Returns true only when both PersistenceProviderImpl and OpenJPAEntityManagerSPI resolve as
   * class resources through crs; the class loader argument is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.apache.openjpa.persistence.PersistenceProviderImpl") != null && crs.getClassResource("org.apache.openjpa.persistence.OpenJPAEntityManagerSPI") != null;
  }

  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    // Returned as HTML list items, so the text must stay valid markup inside a list.
    return "<li>Reloads an EntityManagerFactory when any of the mapping files or annotated entity classes changes.</li><li>When an entity class is reloaded, the corresponding cache entries are flushed.</li>";
  }

  /**
   * A fixed plugin identifier, separate from the display name returned by getName.
   */
  public String getId() {
    return "openjpa_plugin";
  }

  public String getName() {
    return "OpenJPA plugin";
  }

  /**
   * The supported and tested ranges are plain strings; nothing here checks the OpenJPA version at
   * runtime.
   */
  public String getSupportedVersions() {
    return "1.x, 2.x";
  }

  public String getTestedVersions() {
    return "1.1, 2.2";
  }

  public String getWebsite() {
    return null;
  }

}
