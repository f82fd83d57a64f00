package org.zeroturnaround.jrebel.integration.openjpa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.openjpa.persistence.OpenJPAEntityManager;
import org.apache.openjpa.persistence.OpenJPAEntityManagerFactory;
import org.apache.openjpa.persistence.PersistenceProviderImpl;

/**
 * What the tests share. They name only OpenJPA's own types, so one source serves the jakarta and the
 * javax line; the persistence API of the line in use is reached by name.
 */
class Jpa {

  /** jakarta.persistence or javax.persistence, as OpenJPA's provider implements. */
  static final String API = PersistenceProviderImpl.class.getInterfaces()[0].getPackage().getName().replace(".spi", "");

  static File classesDir() throws Exception {
    return new File(Jpa.class.getResource("/META-INF/persistence.xml").toURI()).getParentFile().getParentFile();
  }

  static Map<String, String> database(String name) {
    Map<String, String> props = new HashMap<String, String>();
    props.put("openjpa.ConnectionURL", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
    return props;
  }

  /** A factory made natively, as Persistence.createEntityManagerFactory does. */
  static OpenJPAEntityManagerFactory create(String unit, Map<String, String> props) {
    return new PersistenceProviderImpl().createEntityManagerFactory(unit, props);
  }

  /** A factory of the unit "notes", its Note mapped to the table, over a database of its own. */
  static OpenJPAEntityManagerFactory notes(String table, String database) throws Exception {
    mapNote("notes-orm.xml", table);
    return create("notes", database(database));
  }

  /** Writes META-INF/{mapping} to map Note to the table, and moves its modification time on. */
  static void mapNote(String mapping, String table) throws Exception {
    write(new File(classesDir(), "META-INF/" + mapping),
        "<entity-mappings xmlns=\"http://java.sun.com/xml/ns/persistence/orm\" version=\"2.0\">"
            + "<entity class=\"" + Note.class.getName() + "\" access=\"FIELD\"><table name=\"" + table + "\"/>"
            + "<attributes><id name=\"id\"><generated-value strategy=\"IDENTITY\"/></id><basic name=\"text\"/></attributes>"
            + "</entity></entity-mappings>");
  }

  static void write(File file, String content) throws Exception {
    long before = file.lastModified();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    touch(file, before);
  }

  /** A modification time later than the file had, whatever the file system's clock resolution. */
  static void touch(File file, long before) {
    file.setLastModified(Math.max(before, System.currentTimeMillis()) + 2000);
  }

  static void store(OpenJPAEntityManager em, String text) {
    em.begin();
    em.persist(new Note(text));
    em.commit();
  }

  static List<?> rows(OpenJPAEntityManager em, String table) {
    return em.createNativeQuery("select TEXT from " + table).getResultList();
  }

  /**
   * The container's part of createContainerEntityManagerFactory: a PersistenceUnitInfo of the line's
   * API that keeps the transformers it is given.
   */
  static Object unitInfo(final String name, final String mapping, final Properties props, final List<Object> transformers) throws Exception {
    final ClassLoader app = Jpa.class.getClassLoader();
    final URL root = classesDir().toURI().toURL();
    final ClassLoader temp = new URLClassLoader(new URL[0], app);
    return Proxy.newProxyInstance(app, new Class<?>[] { Class.forName(API + ".spi.PersistenceUnitInfo") }, (proxy, method, args) -> {
      switch (method.getName()) {
      case "getPersistenceUnitName": return name;
      case "getPersistenceProviderClassName": return PersistenceProviderImpl.class.getName();
      case "getTransactionType": return enumValue(".spi.PersistenceUnitTransactionType", "RESOURCE_LOCAL");
      case "getSharedCacheMode": return enumValue(".SharedCacheMode", "UNSPECIFIED");
      case "getValidationMode": return enumValue(".ValidationMode", "NONE");
      case "getMappingFileNames": return Arrays.asList("META-INF/" + mapping);
      case "getManagedClassNames": return Arrays.asList(Note.class.getName());
      case "getJarFileUrls": return Collections.emptyList();
      case "getPersistenceUnitRootUrl": return root;
      case "excludeUnlistedClasses": return true;
      case "getProperties": return props;
      case "getPersistenceXMLSchemaVersion": return "2.0";
      case "getClassLoader": return app;
      case "getNewTempClassLoader": return temp;
      case "addTransformer": transformers.add(args[0]); return null;
      case "hashCode": return System.identityHashCode(proxy);
      case "equals": return proxy == args[0];
      case "toString": return "unit " + name;
      default: return null;
      }
    });
  }

  interface Action {
    void run() throws Exception;
  }

  /** What the action writes to standard error, where both the plugin and OpenJPA log. */
  static String log(Action action) throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true, "UTF-8"));
    try {
      action.run();
    } finally {
      System.setErr(err);
    }
    err.print(out.toString("UTF-8"));
    return out.toString("UTF-8");
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Object enumValue(String type, String value) throws Exception {
    return Enum.valueOf((Class) Class.forName(API + type), value);
  }

  static OpenJPAEntityManagerFactory createContainer(Object unitInfo, Map<String, String> props) throws Exception {
    return (OpenJPAEntityManagerFactory) PersistenceProviderImpl.class
        .getMethod("createContainerEntityManagerFactory", Class.forName(API + ".spi.PersistenceUnitInfo"), Map.class)
        .invoke(new PersistenceProviderImpl(), unitInfo, props);
  }
}
