// Stand-in for the reloading agent (see README.md): -javaagent:rebel-stub.jar=<Plugin class name>
// creates the plugin, asks it for its dependencies over the application class loader and, only
// when they are there, lets it register its processors.
package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;

public class Agent {

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    Logger log = LoggerFactory.getLogger("agent");
    // defineReloadableClass calls ClassLoader.defineClass
    inst.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
        Map.of("java.lang", Set.of(Agent.class.getModule())), Set.of(), Map.of());
    inst.addTransformer(IntegrationFactory.getInstance());
    ClassLoader loader = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) Class.forName(pluginClass, true, loader).getDeclaredConstructor().newInstance();
    if (plugin.checkDependencies(loader, new FindResourceClassResourceSource(loader))) {
      plugin.preinit();
      log.info("Plugin {} loaded", plugin.getName());
    } else {
      log.info("Plugin {} not loaded: its dependencies are missing", plugin.getName());
    }
  }
}
