/*
 * Checks that the plugin's dependency test accepts a loader with OpenJPA and rejects one without,
 * and that each processor transforms its OpenJPA class. runAgentJvm starts a separate java process
 * under the agent with the test class path and returns its merged output, which the tests search
 * for the host's "Processed" and " failed on " lines; main is the child's entry point and only
 * loads classes.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;

/**
 * The host starts the plugin, and the plugin's processors apply to OpenJPA's classes. The
 * processors are checked in a JVM of their own, started under the stand-in agent as a user would.
 */
public class PluginStartTest {

  /**
   * Each name is loaded in the child JVM and must appear in a "Processed <name> with" line.
   */
  static final List<String> HOOKED = Arrays.asList(
      "org.apache.openjpa.persistence.PersistenceProviderImpl",
      "org.apache.openjpa.kernel.AbstractBrokerFactory",
      "org.apache.openjpa.persistence.EntityManagerFactoryImpl",
      "org.apache.openjpa.persistence.EntityManagerImpl",
      "org.apache.openjpa.persistence.AnnotationPersistenceMetaDataParser",
      "org.apache.openjpa.persistence.PersistenceMetaDataFactory",
      "org.apache.openjpa.meta.AbstractCFMetaDataFactory",
      "org.apache.openjpa.meta.MetaDataRepository",
      "org.apache.openjpa.enhance.PCRegistry",
      "serp.bytecode.BCClassLoader",
      "org.apache.openjpa.enhance.PCClassFileTransformer",
      "org.apache.openjpa.lib.log.AbstractLog");

  /** Loads and initialises the named classes, in the JVM that runAgentJvm starts. */
  public static void main(String[] classNames) throws Exception {
    for (String name : classNames) {
      // Loading through the application loader is what passes the class bytes to the agent.
      Class.forName(name, true, PluginStartTest.class.getClassLoader());
    }
  }

  /** Runs the main class in a JVM of its own, started under the stand-in agent with the plugin. */
  static String runAgentJvm(Class<?> mainClass, List<String> args, String... jvmOptions) throws Exception {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    // The agent jar comes from the stub.agent property; the text after = names the plugin class to
    // start.
    command.add("-javaagent:" + System.getProperty("stub.agent") + "=" + OpenJPAPlugin.class.getName());
    command.addAll(Arrays.asList(jvmOptions));
    command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass.getName()));
    command.addAll(args);
    // Standard error is merged into standard output so one string holds both logs; reading it all
    // before waitFor keeps the child from blocking on a full pipe.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A nonzero exit fails the test with the child's output as message.
    assertEquals(output, 0, p.waitFor());
    return output;
  }

  @Test
  public void dependenciesAreOpenJPAsProviderAndEntityManagerSPI() throws Exception {
    ClassLoader app = getClass().getClassLoader();
    assertTrue(new OpenJPAPlugin().checkDependencies(app, new FindResourceClassResourceSource(app)));
    // A null parent leaves only the bootstrap loader, which has no OpenJPA classes.
    try (URLClassLoader withoutOpenJPA = new URLClassLoader(new URL[0], null)) {
      assertFalse(new OpenJPAPlugin().checkDependencies(withoutOpenJPA, new FindResourceClassResourceSource(withoutOpenJPA)));
    }
  }

  @Test
  public void everyProcessorAppliesToItsClass() throws Exception {
    String output = runAgentJvm(PluginStartTest.class, HOOKED);
    assertFalse(output, output.contains(" failed on "));
    for (String name : HOOKED) {
      assertTrue(name + " not processed:\n" + output, output.contains("Processed " + name + " with "));
    }
  }

  @Test
  public void disabledScanningLeavesAbstractCFMetaDataFactoryAlone() throws Exception {
    String output = runAgentJvm(PluginStartTest.class, HOOKED, "-Drebel.openjpa.disable_scanning=true");
    // The property removes only the AbstractCFMetaDataFactory processor; MetaDataRepository is
    // still processed.
    assertFalse(output, output.contains("Processed org.apache.openjpa.meta.AbstractCFMetaDataFactory "));
    assertTrue(output, output.contains("Processed org.apache.openjpa.meta.MetaDataRepository "));
  }
}
