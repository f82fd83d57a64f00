/*
 * Tests that rewriting a Note mapping file rebuilds the OpenJPA factory on the next call while
 * existing managers keep working against the new mapping, for a natively created factory and a
 * container-created one. A broken mapping must leave the old factory running until a valid one
 * appears, and the container's class transformer must stay a single wrapper whose target is
 * swapped on each rebuild.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.apache.openjpa.conf.OpenJPAVersion;
import org.apache.openjpa.persistence.OpenJPAEntityManager;
import org.apache.openjpa.persistence.OpenJPAEntityManagerFactory;
import org.junit.Test;

/** An edited mapping file rebuilds the factory and resets its managers. */
public class MappingReloadTest {

  @Test
  public void nativeFactoryAndManagerMoveToTheEditedMapping() throws Exception {
    Jpa.mapNote("notes-orm.xml", "NOTES");
    OpenJPAEntityManagerFactory[] created = new OpenJPAEntityManagerFactory[1];
    // The one-element array lets the lambda hand the factory out; the captured log must still
    // carry OpenJPA's version line.
    String log = Jpa.log(() -> created[0] = Jpa.create("notes", Jpa.database("native")));
    assertTrue(log, log.contains("openjpa version " + OpenJPAVersion.VERSION_NUMBER));
    OpenJPAEntityManagerFactory emf = created[0];
    OpenJPAEntityManager em = emf.createEntityManager();
    Jpa.store(em, "one");
    OpenJPAConfiguration conf = emf.getConfiguration();
    Jpa.store(em, "unchanged");
    assertSame("no edit, no rebuild", conf, emf.getConfiguration());

    Jpa.mapNote("notes-orm.xml", "NOTES_RENAMED");
    Jpa.store(em, "two");
    // The same manager wrote "two" to the new table, while the earlier rows stay in the old one.
    assertEquals(Arrays.asList("one", "unchanged"), Jpa.rows(em, "NOTES"));
    assertEquals(Arrays.asList("two"), Jpa.rows(em, "NOTES_RENAMED"));
    assertNotSame(conf, emf.getConfiguration());

    Jpa.mapNote("notes-orm.xml", "NOTES_AGAIN");
    Jpa.store(em, "three");
    // A fresh manager from the same factory also sees the third mapping.
    assertEquals(Arrays.asList("three"), Jpa.rows(emf.createEntityManager(), "NOTES_AGAIN"));
    new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(emf);
    em.close();
    emf.close();
  }

  @Test
  public void brokenMappingKeepsTheOldFactoryUntilMended() throws Exception {
    OpenJPAEntityManagerFactory emf = Jpa.notes("KEPT", "broken");
    OpenJPAEntityManager em = emf.createEntityManager();
    Jpa.store(em, "before");

    // Malformed XML, written with its modification time moved on so the change is noticed.
    Jpa.write(new File(Jpa.classesDir(), "META-INF/notes-orm.xml"), "<entity-mappings><broken");
    Jpa.store(em, "while broken");
    // The rebuild fails, so "while broken" still reaches KEPT through the old factory.
    assertEquals(Arrays.asList("before", "while broken"), Jpa.rows(em, "KEPT"));

    Jpa.mapNote("notes-orm.xml", "MENDED");
    Jpa.store(em, "after");
    assertEquals(Arrays.asList("after"), Jpa.rows(em, "MENDED"));
    em.close();
    emf.close();
  }

  @Test
  public void containerFactoryKeepsOneTransformerWrapperAcrossRebuilds() throws Exception {
    Jpa.mapNote("container-orm.xml", "BOXES");
    List<Object> transformers = Collections.synchronizedList(new ArrayList<Object>());
    Properties props = new Properties();
    props.putAll(Jpa.database("container"));
    props.put("openjpa.ConnectionDriverName", "org.h2.Driver");
    // buildSchema makes OpenJPA create each table the mapping names.
    props.put("openjpa.jdbc.SynchronizeMappings", "buildSchema");
    props.put("openjpa.RuntimeUnenhancedClasses", "supported");
    Object unit = Jpa.unitInfo("container", "container-orm.xml", props, transformers);
    OpenJPAEntityManagerFactory emf = Jpa.createContainer(unit, null);
    OpenJPAEntityManager em = emf.createEntityManager();
    Jpa.store(em, "boxed");
    // The provider registered exactly one transformer: the plugin's wrapper, implementing the
    // line's ClassTransformer.
    assertEquals(1, transformers.size());
    ClassTransformerUtil.WrapperClassTransformer<?> wrapper = (ClassTransformerUtil.WrapperClassTransformer<?>) transformers.get(0);
    assertTrue(Class.forName(Jpa.API + ".spi.ClassTransformer").isInstance(wrapper));
    Object firstTarget = wrapper.target;

    Jpa.mapNote("container-orm.xml", "CRATES");
    Jpa.store(em, "crated");
    assertEquals(Arrays.asList("crated"), Jpa.rows(em, "CRATES"));
    // The rebuild adds no second transformer; the same wrapper now points at a new target.
    assertEquals("no second transformer", 1, transformers.size());
    assertNotSame(firstTarget, wrapper.target);
    em.close();
    emf.close();
  }

  @Test
  public void transformerWrapperFollowsTheTransformersOwnApi() throws Exception {
    for (String api : new String[] { "jakarta.persistence", "javax.persistence" }) {
      Class<?> type = Class.forName(api + ".spi.ClassTransformer");
      Object transformer = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null);
      // Each API's transformer must come back wrapped as an instance of its own API's interface;
      // both APIs must be on the class path for Class.forName to succeed.
      Object wrapper = ClassTransformerUtil.wrap(Jpa.unitInfo(api, "api-orm.xml", new Properties(), new ArrayList<Object>()), transformer);
      assertTrue(api, type.isInstance(wrapper));
    }
  }
}
