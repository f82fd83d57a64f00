/*
 * Attaches an EntityManagerFactoryReloader to each newly created OpenJPA EntityManagerFactory,
 * giving it a callback that rebuilds the factory by repeating the same PersistenceProvider call
 * with the same arguments. wrapNative and wrapContainer differ only in which provider method they
 * repeat. Both go through wrap, which returns the original factory unchanged. A per-thread flag,
 * set while each callback runs, keeps factories built during a rebuild from being wrapped again.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Wrapper for OpenJPA's {@link javax.persistence.spi.PersistenceProvider}.
 * 
 */
public class JPAWrapper {

  private static final Logger log = LoggerFactory.getLogger(OpenJPAPlugin.PRODUCT_PREFIX);

  /**
   * Set only while a creator callback runs on this thread and null otherwise, which is the state
   * isActive tests.
   */
  private static final ThreadLocal<Boolean> monitor = new ThreadLocal<Boolean>();

  static boolean isActive() {
    return monitor.get() != null;
  }

  static void enter() {
    monitor.set(Boolean.TRUE);
  }

  static void exit() {
    monitor.set(null);
  }

  public static Object wrapNative(final PersistenceProvider pp, EntityManagerFactory initial, final String emName,
                                  final Map<?, ?> map) {
    return wrap(initial, new EntityManagerFactoryCreator() {
      public EntityManagerFactory create() {
        JPAWrapper.enter();
        try {
          return pp.createEntityManagerFactory(emName, map);
        } finally {
          JPAWrapper.exit();
        }
      }
    }, null);
  }

  public static Object wrapContainer(final PersistenceProvider pp, EntityManagerFactory initial,
                                     final PersistenceUnitInfo info, final Map<?, ?> map, OpenJPAConfiguration conf) {
    return wrap(initial, new EntityManagerFactoryCreator() {
      public EntityManagerFactory create() {
        JPAWrapper.enter();
        try {
          return pp.createContainerEntityManagerFactory(info, map);
        } finally {
          JPAWrapper.exit();
        }
      }
    }, conf);
  }

  /**
   * Requires initial and every recreated factory to be JrEntityManagerFactory instances, or the
   * casts throw ClassCastException; a null initial is returned with no reloader made.
   */
  private static EntityManagerFactory wrap(EntityManagerFactory initial, EntityManagerFactoryCreator creator,
                                           OpenJPAConfiguration conf) {
    // If the provider call inside a rebuild comes back here on the same thread, isActive is true
    // and no second reloader is attached.
    if (initial != null && !isActive()) {
      log.info("Created new {}", MiscUtil.identityToString(initial));
      new EntityManagerFactoryReloader((JrEntityManagerFactory)initial, new EntityManagerFactoryReloader.EntityManagerFactoryCreator() {
        protected JrEntityManagerFactory create() {
          return (JrEntityManagerFactory) creator.create();
        }
      }, conf);
    }
    return initial;
  }

  interface EntityManagerFactoryCreator {

    EntityManagerFactory create();

  }
}
