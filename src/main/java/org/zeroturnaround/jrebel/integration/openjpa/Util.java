package org.zeroturnaround.jrebel.integration.openjpa;

import java.net.MalformedURLException;
import java.net.URL;

public class Util {

  /**
   * For a jar: URL, the URL of the archive itself, so the scan context and the rebel.xml lookup see
   * a file. Any other URL is returned as it is.
   */
  public static URL fixURL(URL url) {
    if (!"jar".equals(url.getProtocol())) {
      return url;
    }
    String archive = url.getFile();
    int separator = archive.indexOf("!/");
    try {
      return new URL(separator < 0 ? archive : archive.substring(0, separator));
    } catch (MalformedURLException e) {
      return url;
    }
  }

}
