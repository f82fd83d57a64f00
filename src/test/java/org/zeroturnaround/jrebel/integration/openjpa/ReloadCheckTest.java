/*
 * Tests what happens around the host's checkAndReload: an edited mapping rebuilds the factory
 * inside the check itself, and loads of persistent types requested during the check are queued and
 * run once afterwards. It also checks that AbstractLog is left untransformed under OpenJPA's
 * temporary loader, that serp's loader is registered with the host, and that OpenJPA warnings
 * logged during a rebuild turn into info lines with a "Suppress:" prefix. Logs come from standard
 * error through Jpa.log.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.apache.openjpa.kernel.AbstractBrokerFactory;
import org.apache.openjpa.persistence.EntityManagerFactoryImpl;
import org.apache.openjpa.persistence.OpenJPAEntityManager;
import org.apache.openjpa.persistence.OpenJPAEntityManagerFactory;
import org.junit.Test;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

import serp.bytecode.BCClassLoader;
import serp.bytecode.Project;

/** The host's reload check, enhancement, and OpenJPA's warnings during a rebuild. */
public class ReloadCheckTest {

  @Test
  public void hostsReloadCheckRebuildsAndThenRunsTheDeferredLoads() throws Exception {
    OpenJPAEntityManagerFactory emf = Jpa.notes("UNCHECKED", "checked");
    OpenJPAEntityManager em = emf.createEntityManager();
    Jpa.store(em, "one");
    OpenJPAConfiguration conf = emf.getConfiguration();

    Jpa.mapNote("notes-orm.xml", "CHECKED");
    // Only the check runs here, with no call on the manager, yet the configuration must be
    // replaced.
    String log = Jpa.log(() -> ReloaderFactory.getInstance().checkAndReload(Note.class));
    assertNotSame("rebuilt by the check alone", conf, emf.getConfiguration());
    String loads = "Load persistent types in " + MiscUtil.identityToString(Thread.currentThread().getContextClassLoader());
    // The load line for the context loader must come after the recreation line, showing the load
    // waited for the rebuild.
    assertTrue(log, log.indexOf(loads) > log.indexOf("Recreating EntityManagerFactory"));
    Jpa.store(em, "two");
    assertEquals(Arrays.asList("two"), Jpa.rows(em, "CHECKED"));

    conf = emf.getConfiguration();
    Jpa.mapNote("notes-orm.xml", "CHECKED_AGAIN");
    // A second edit and check show the rebuild repeats.
    ReloaderFactory.getInstance().checkAndReload(Note.class);
    assertNotSame("rebuilt by the check alone once more", conf, emf.getConfiguration());
    Jpa.store(em, "three");
    assertEquals(Arrays.asList("three"), Jpa.rows(em, "CHECKED_AGAIN"));
    emf.close();
  }

  @Test
  public void loadPersistentTypesIsDeferredOnlyInsideTheCheck() throws Exception {
    OpenJPAEntityManagerFactory emf = Jpa.notes("DEFERRED", "deferred");
    OpenJPAEntityManager em = emf.createEntityManager();
    final AbstractBrokerFactory bf = (AbstractBrokerFactory) ((EntityManagerFactoryImpl) emf).getBrokerFactory();
    final ClassLoader loader = new URLClassLoader(new URL[0], getClass().getClassLoader());
    // Outside a check the call returns false and the load is not queued.
    assertFalse("outside the check, at once", EntityManagerFactoryReloadChecker.queueLoadPersistentTypes(bf, loader));

    final List<Boolean> deferred = new ArrayList<Boolean>();
    // hasChanged runs during the check; it queues the same load twice and reports no change, so
    // nothing is rebuilt.
    EntityManagerReloader.registerWatcher(em.getConfiguration(), new Watcher() {
      public boolean hasChanged() {
        deferred.add(EntityManagerFactoryReloadChecker.queueLoadPersistentTypes(bf, loader));
        deferred.add(EntityManagerFactoryReloadChecker.queueLoadPersistentTypes(bf, loader));
        return false;
      }

      public Collection<String> getAddedOrChangedPaths() {
        return Collections.emptyList();
      }
    });
    String log = Jpa.log(() -> ReloaderFactory.getInstance().checkAndReload(Note.class));
    assertEquals(Arrays.asList(true, true), deferred);
    String load = "Load persistent types in " + MiscUtil.identityToString(loader);
    // Equal first and last positions mean at most one line; the next assertion rules out none,
    // since both positions are -1 when the text is absent.
    assertEquals("once per broker factory and loader", log.indexOf(load), log.lastIndexOf(load));
    assertTrue(log, log.contains(load));
    emf.close();
  }

  @Test
  public void enhancerLoaderIsKeptFromThePluginsAndItsWarningsAreInfo() throws Exception {
    Jpa.mapNote("enhanced-orm.xml", "ENHANCED");
    List<Object> transformers = new ArrayList<Object>();
    Properties props = new Properties();
    props.putAll(Jpa.database("enhanced"));
    Object unit = Jpa.unitInfo("enhanced", "enhanced-orm.xml", props, transformers);
    String log = Jpa.log(() -> Jpa.createContainer(unit, null).close());
    ClassLoader temp = (ClassLoader) unit.getClass().getMethod("getNewTempClassLoader").invoke(unit);
    // The log must show the unit's temporary loader, by identity, after " uses cl : ".
    assertTrue(log, log.contains(" uses cl : " + MiscUtil.identityToString(temp)));
    byte[] bytes = getClass().getResourceAsStream("/org/apache/openjpa/lib/log/AbstractLog.class").readAllBytes();
    // The same AbstractLog bytes come back null, that is unchanged, under the temporary loader,
    // but transformed under an ordinary loader.
    assertNull(IntegrationFactory.getInstance().transform(temp, "org/apache/openjpa/lib/log/AbstractLog", null, null, bytes));
    assertNotNull(IntegrationFactory.getInstance().transform(new URLClassLoader(new URL[0]), "org/apache/openjpa/lib/log/AbstractLog", null, null, bytes));

    final ClassTransformerUtil.WrapperClassTransformer<?> wrapper = (ClassTransformerUtil.WrapperClassTransformer<?>) transformers.get(0);
    log = Jpa.log(() -> {
      try {
        // Three bytes are not a class file, so transform must throw; fail raises an
        // AssertionError, which the catch of Exception does not swallow.
        wrapper.transform(getClass().getClassLoader(), Note.class.getName().replace('.', '/'), null, null, new byte[] { 1, 2, 3 });
        fail("not a class");
      } catch (Exception expected) {
      }
    });
    // The failure's warning must appear as an info line with the Suppress prefix.
    assertTrue(log, log.contains("[openJPA] INFO Suppress: "));
  }

  @Test
  public void serpLoaderIsRegisteredAndDefinesReloadableClasses() throws Exception {
    Project project = new Project();
    // loadClass creates a class named Generated in the project, which the BCClassLoader then
    // defines on request.
    project.loadClass("Generated");
    BCClassLoader loader = new BCClassLoader(project);
    assertTrue(IntegrationFactory.getInstance().isRegisteredClassLoader(loader));
    Class<?> generated = Class.forName("Generated", false, loader);
    // The host must find the very Class object the serp loader defined.
    assertSame(generated, IntegrationFactory.getInstance().findReloadableClass(loader, "Generated"));
  }

  @Test
  public void openJPAsWarningsDuringARebuildAreInfo() throws Exception {
    Jpa.mapNote("notes-orm.xml", "WARNED");
    // OpenJPA warns of this unknown setting each time it makes a configuration
    System.setProperty("openjpa.NoSuchSetting", "true");
    try {
      final OpenJPAEntityManager[] em = new OpenJPAEntityManager[1];
      // The one-element array carries the manager out of the lambda for the second store.
      String log = Jpa.log(() -> Jpa.store(em[0] = Jpa.create("notes", Jpa.database("warned")).createEntityManager(), "one"));
      // (?s) lets .* cross lines, while [^\n]* keeps WARN and the setting's name on one line.
      assertTrue("as before, in OpenJPA's log", log.matches("(?s).*WARN[^\n]*NoSuchSetting.*"));
      Jpa.mapNote("notes-orm.xml", "STILL_WARNED");
      // The remap makes this store rebuild the factory, whose new configuration repeats the
      // warning.
      log = Jpa.log(() -> Jpa.store(em[0], "two"));
      assertTrue(log, log.matches("(?s).*\\[openJPA\\] INFO Suppress: [^\n]*NoSuchSetting.*"));
      // During the rebuild the warning must show only as info, never as WARN.
      assertFalse(log, log.matches("(?s).*WARN[^\n]*NoSuchSetting.*"));
      em[0].getEntityManagerFactory().close();
    } finally {
      // Cleared even on failure, so later configurations in this JVM do not warn.
      System.clearProperty("openjpa.NoSuchSetting");
    }
  }
}
