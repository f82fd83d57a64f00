// Stand-in for the reloading agent's SDK (see README.md): settings are system properties.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final ConfigurationFactory instance = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return instance;
  }

  public boolean getBoolean(String key) {
    return Boolean.getBoolean(key);
  }
}
