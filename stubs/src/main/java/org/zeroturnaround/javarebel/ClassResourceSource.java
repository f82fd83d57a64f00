// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {

  /** The .class resource of the named class, or null when there is none. */
  URL getClassResource(String className);
}
