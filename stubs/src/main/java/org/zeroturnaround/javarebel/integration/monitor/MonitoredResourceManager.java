// Stand-in for the reloading agent's SDK (see README.md): mapping files (URLs) and classes (their
// .class files) recorded per configuration object, reported once each time their file changes.
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class MonitoredResourceManager {

  /** Per configuration: each resource with the modification time of its file when last seen. */
  private static final Map<Object, Map<Object, Long>> confs = Collections.synchronizedMap(new WeakIdentityHashMap<Object, Map<Object, Long>>());

  public static void registerConf(Object resource, Object conf) {
    File file = fileOf(resource);
    if (file != null) {
      confs.computeIfAbsent(conf, k -> new ConcurrentHashMap<Object, Long>()).put(resource, file.lastModified());
    }
  }

  /** The resources of conf whose file changed since they were registered or last reported. */
  public static Set<Object> modified(Object conf) {
    Set<Object> result = new HashSet<Object>();
    Map<Object, Long> resources = confs.get(conf);
    if (resources != null) {
      for (Map.Entry<Object, Long> e : resources.entrySet()) {
        long now = fileOf(e.getKey()).lastModified();
        if (now != e.getValue()) {
          e.setValue(now);
          result.add(e.getKey());
        }
      }
    }
    return result;
  }

  private static File fileOf(Object resource) {
    if (resource instanceof Class) {
      Class<?> klass = (Class<?>) resource;
      resource = klass.getResource("/" + klass.getName().replace('.', '/') + ".class");
    }
    return resource instanceof URL ? ResourceUtil.getFileFromURL((URL) resource) : null;
  }
}
