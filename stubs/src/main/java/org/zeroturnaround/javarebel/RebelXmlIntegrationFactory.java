// Stand-in for the reloading agent's SDK (see README.md): reads the plain form of a rebel.xml,
// <classpath><dir name="/abs/path"/></classpath>, at the root of a class directory or archive.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegrationFactory instance = new RebelXmlIntegrationFactory();

  public static RebelXmlIntegrationFactory getInstance() {
    return instance;
  }

  public RebelSource[] getRebelClassPathSources(URL url) {
    return getRebelClassPathSources(ResourceUtil.getFileFromURL(url));
  }

  /** The source directories that the rebel.xml of this class directory or archive lists, or null. */
  public RebelSource[] getRebelClassPathSources(File root) {
    try {
      if (root == null) {
        return null;
      }
      if (root.isDirectory()) {
        File xml = new File(root, "rebel.xml");
        if (!xml.isFile()) {
          return null;
        }
        try (InputStream in = xml.toURI().toURL().openStream()) {
          return parse(in);
        }
      }
      if (root.isFile()) {
        try (JarFile jar = new JarFile(root)) {
          ZipEntry entry = jar.getEntry("rebel.xml");
          if (entry == null) {
            return null;
          }
          try (InputStream in = jar.getInputStream(entry)) {
            return parse(in);
          }
        }
      }
      return null;
    } catch (Exception e) {
      LoggerFactory.getLogger("agent").warn("Could not read rebel.xml of " + root, e);
      return null;
    }
  }

  private static RebelSource[] parse(InputStream in) throws Exception {
    NodeList dirs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("dir");
    RebelSource[] result = new RebelSource[dirs.getLength()];
    for (int i = 0; i < result.length; i++) {
      result[i] = new RebelSource(new File(((Element) dirs.item(i)).getAttribute("name")));
    }
    return result.length == 0 ? null : result;
  }
}
