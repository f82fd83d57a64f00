/*
 * Tests that a touched entity class, or a new entity class that appears where the factory scans,
 * makes the OpenJPA factory rebuild on its next call, while a plain class or disabled scanning
 * does not. rebuiltTypes drives the new-class cases: it compiles classes at run time, creates a
 * scanning factory under a loader over those directories, and detects a rebuild by whether the
 * configuration object changed. A changed class is simulated by touch.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Collections;
import java.util.Map;

import javax.tools.ToolProvider;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.meta.ClassMetaData;
import org.apache.openjpa.meta.MetaDataRepository;
import org.apache.openjpa.persistence.OpenJPAEntityManager;
import org.apache.openjpa.persistence.OpenJPAEntityManagerFactory;
import org.junit.Test;

/** Changed and new entity classes. */
public class EntityChangeTest {

  /** Only registered with PCRegistry, as an enhanced class registers itself. */
  static class Registered {
  }

  /**
   * The class file is found through the class's own resource, so the class must come from a
   * directory: a jar: URI cannot become a File and the constructor throws.
   */
  static void touch(Class<?> klass) throws Exception {
    File file = new File(klass.getResource("/" + klass.getName().replace('.', '/') + ".class").toURI());
    Jpa.touch(file, file.lastModified());
  }

  /** Compiles a class with no package into dir: an entity of the line's API, or a plain class. */
  static void compile(File dir, String name, boolean entity) throws Exception {
    // Each source gets a fresh temporary directory; only the compiled class lands in dir.
    File source = new File(Files.createTempDirectory("src").toFile(), name + ".java");
    Files.writeString(source.toPath(), entity
        ? "@" + Jpa.API + ".Entity public class " + name + " { @" + Jpa.API + ".Id long id; }"
        : "public class " + name + " { }");
    // The test class path is passed so the annotations of the line's API resolve; a return of 0
    // means the compile succeeded.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", dir.getPath(), "-cp", System.getProperty("java.class.path"), source.getPath()));
  }

  /**
   * A factory of the unit "scan" over the class directory dir (named to OpenJPA as a URL, or as a
   * file), which holds the entity First; then
   * the class named appears in into. The persistent types of the factory once the next call has
   * rebuilt it, or null when that call rebuilt nothing.
   */
  static Collection<String> rebuiltTypes(boolean asURL, File dir, File into, String name, boolean entity) throws Exception {
    // First exists before the factory is made, so the scan maps it at creation.
    compile(dir, "First", true);
    ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), into.toURI().toURL() }, EntityChangeTest.class.getClassLoader());
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    // Set as context loader so the factory sees the classes in dir and into; the finally block
    // restores the old loader even when a step fails.
    Thread.currentThread().setContextClassLoader(loader);
    try {
      Map<String, String> props = Jpa.database("scan" + System.nanoTime());
      props.put("openjpa.MetaDataFactory", "jpa(" + (asURL ? "URLs=" + dir.toURI() : "Files=" + dir.getPath()) + ")");
      OpenJPAEntityManagerFactory emf = Jpa.create("scan", props);
      OpenJPAEntityManager em = emf.createEntityManager();
      // This call comes before the new class exists, so a rebuild here does not count; the clear
      // after compiling is the call the result is about.
      em.clear();
      OpenJPAConfiguration conf = emf.getConfiguration();
      compile(into, name, entity);
      em.clear();
      // A rebuild replaces the configuration object, so an unchanged identity means nothing was
      // rebuilt and the result is null.
      Collection<String> types = emf.getConfiguration() == conf ? null : emf.getConfiguration().getMetaDataRepositoryInstance().getPersistentTypeNames(false, loader);
      emf.close();
      return types;
    } finally {
      Thread.currentThread().setContextClassLoader(old);
    }
  }

  /** Prints whether a new entity rebuilt the factory, in the JVM that a test starts. */
  public static void main(String[] args) throws Exception {
    File dir = Files.createTempDirectory("classes").toFile();
    System.out.println("rebuilt=" + (rebuiltTypes(false, dir, dir, "Later", true) != null));
  }

  @Test
  public void newEntityInScannedDirectoryIsMappedAfterTheNextCall() throws Exception {
    File dir = Files.createTempDirectory("classes").toFile();
    assertEquals(new HashSet<String>(Arrays.asList("First", "Later")), new HashSet<String>(rebuiltTypes(true, dir, dir, "Later", true)));
  }

  @Test
  public void onlyEntitiesInScannedOrRebelXmlDirectoriesRebuild() throws Exception {
    File dir = Files.createTempDirectory("classes").toFile();
    // A new class that is not an entity leaves the configuration as it was.
    assertNull("plain class", rebuiltTypes(false, dir, dir, "Plain", false));

    File other = Files.createTempDirectory("rebel").toFile();
    dir = Files.createTempDirectory("classes").toFile();
    // dir holds only First and a rebel.xml naming other; Elsewhere is compiled into other and must
    // still be mapped.
    Files.writeString(new File(dir, "rebel.xml").toPath(), "<application><classpath><dir name=\"" + other.getPath() + "\"/></classpath></application>");
    assertTrue(rebuiltTypes(false, dir, other, "Elsewhere", true).contains("Elsewhere"));

    // With scanning disabled through the property, the child JVM runs main and must report no
    // rebuild for a new entity.
    String output = PluginStartTest.runAgentJvm(EntityChangeTest.class, Collections.<String> emptyList(), "-Drebel.openjpa.disable_scanning=true");
    assertTrue(output, output.contains("rebuilt=false"));
  }

  @Test
  public void changedEntityClassRebuildsTheFactory() throws Exception {
    OpenJPAEntityManagerFactory emf = Jpa.notes("TOUCHED", "touched");
    OpenJPAEntityManager em = emf.createEntityManager();
    Jpa.store(em, "one");
    OpenJPAConfiguration conf = emf.getConfiguration();
    // Only the class file's time moves; the mapping stays TOUCHED, so both rows land in one table
    // after the rebuild that storing "two" brings.
    touch(Note.class);
    Jpa.store(em, "two");
    assertNotSame(conf, emf.getConfiguration());
    assertEquals(Arrays.asList("one", "two"), Jpa.rows(em, "TOUCHED"));
    emf.close();
  }

  @Test
  public void reloadedClassGetsFreshMetadataOnceAndIsUnregisteredUntilItRegisters() throws Exception {
    OpenJPAEntityManagerFactory emf = Jpa.notes("FLUSHED", "flushed");
    Jpa.store(emf.createEntityManager(), "one");
    MetaDataRepository repos = emf.getConfiguration().getMetaDataRepositoryInstance();
    ClassMetaData before = repos.getMetaData(Note.class, null, true);
    // Repeated lookups return the cached instance until the class changes.
    assertSame(before, repos.getMetaData(Note.class, null, true));
    touch(Note.class);
    ClassMetaData fresh = repos.getMetaData(Note.class, null, true);
    assertNotSame(before, fresh);
    // After the change the metadata is built once and then cached again.
    assertSame("flushed once", fresh, repos.getMetaData(Note.class, null, true));
    // The repository must still serialize after the reload; writeObject throws otherwise.
    new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(repos);
    emf.close();

    // Registered has no enhancer code, so it is registered by hand with empty field lists.
    PCRegistry.register(Registered.class, new String[0], new Class<?>[0], new byte[0], null, "Registered", null);
    assertTrue(PCRegistry.isRegistered(Registered.class));
    touch(Registered.class);
    // After a touch it reads as unregistered, on every query, until a new register call puts it
    // back.
    assertFalse(PCRegistry.isRegistered(Registered.class));
    assertFalse(PCRegistry.isRegistered(Registered.class));
    PCRegistry.register(Registered.class, new String[0], new Class<?>[0], new byte[0], null, "Registered", null);
    assertTrue(PCRegistry.isRegistered(Registered.class));
  }
}
