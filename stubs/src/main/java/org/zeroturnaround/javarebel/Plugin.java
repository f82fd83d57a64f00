// Stand-in for the reloading agent's SDK (see README.md): what a plugin implements.
package org.zeroturnaround.javarebel;

public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  String getSupportedVersions();

  String getTestedVersions();
}
