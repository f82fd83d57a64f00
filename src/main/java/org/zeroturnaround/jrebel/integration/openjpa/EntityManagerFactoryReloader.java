/*
 * One instance per wrapped OpenJPA entity manager factory; it rebuilds that factory and its entity
 * managers on reload. baseWrapper creates an instance for each new factory, except during a
 * recreation. createdEntityManager swaps the tracked EntityManagerReloader for the newest
 * configuration. When a reloader detects changes, it calls updateEntityManagerFactory to build a
 * new factory and reset the old one onto it. It then calls updateEntityManager, which creates a
 * manager while a thread-local marks which existing manager to reset onto the result.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.apache.openjpa.persistence.EntityManagerFactoryImpl;
import org.apache.openjpa.persistence.OpenJPAEntityManagerSPI;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class EntityManagerFactoryReloader {

	private static final Logger log = LoggerFactory.getLogger(OpenJPAPlugin.PRODUCT_PREFIX);

	public static final String EMF_CREATE_MONITOR = "EntityManagerFactoryCreate";

	/**
	 * Values are either an EntityManagerReloader, stored by the constructor, or an entity manager,
	 * stored by createdEntityManager. EntityManagerReloader.remove accepts both kinds.
	 */
	private final Map<OpenJPAConfiguration, Object> confToEntityManager =
			Collections.synchronizedMap(new HashMap<OpenJPAConfiguration, Object>());

	/**
	 * Set only for the duration of updateEntityManager, and only on the thread that is recreating.
	 */
	private final ThreadLocal<JrEntityManager> recreatingEntityManager = new ThreadLocal<JrEntityManager>();

	private final EntityManagerFactoryCreator emfCreator;
	private final JrEntityManagerFactory emf;
	/**
	 * The context loader at construction time; get may return null once the loader is collected.
	 */
	private final WeakReference<ClassLoader> contextCl;

	private OpenJPAConfiguration lastConf;

	EntityManagerFactoryReloader(JrEntityManagerFactory emf, EntityManagerFactoryCreator emfCreator, OpenJPAConfiguration lastConf) {
		this.emfCreator = emfCreator;
		this.emf = emf;
		this.lastConf = lastConf;
		this.contextCl = new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader());
		if (lastConf != null) {
			// A reloader with a null target watches the configuration before any entity manager
			// exists.
			EntityManagerReloader rmh = new EntityManagerReloader(this, lastConf, null, null, null);
			confToEntityManager.put(lastConf, rmh);
			log.info("Register first EntityManagerFactory, with conf {}", MiscUtil.identityToString(lastConf));
		}
		emf.jrSetEntityManagerFactoryReloader(this);
	}

	ClassLoader getClassLoader() {
		return contextCl.get();
	}

	public void createdEntityManager(OpenJPAEntityManagerSPI result, Object st, Map<?, ?> props) {
		// Drops the reloader tracked for the previous configuration, so only the latest one is
		// watched. For example, conf A registered by the constructor is removed once the first
		// manager arrives with conf B.
		EntityManagerReloader.remove(confToEntityManager.remove(lastConf));
		lastConf = result.getConfiguration();
		JrEntityManager oldEntityManager = recreatingEntityManager.get();
		if (oldEntityManager == null) {
			// not a recreation: track the new entity manager
			log.info("Wrapping new {}", MiscUtil.identityToString(result));
			// The constructor registers the reloader itself, both in the static set and on the
			// manager, so no reference is kept here.
			new EntityManagerReloader(this, lastConf, (JrEntityManager) result, st, props);
			confToEntityManager.put(lastConf, result);
		} else {
			// recreation after a reload: reset the existing entity manager to the new one and track it again
			log.info("Recreating EntityManager {} from {}", MiscUtil.identityToString(oldEntityManager), MiscUtil.identityToString(result));
			// Callers keep the old manager object, which is now backed by the freshly created one.
			oldEntityManager.jrReset((JrEntityManager) result);
			new EntityManagerReloader(this, lastConf, oldEntityManager, st, props);
			confToEntityManager.put(lastConf, oldEntityManager);
		}
	}

	/**
	 * Checks only the reloaders whose factory is this instance.
	 */
	public void checkAndReloadConf() {
		StopWatch sw = log.createStopWatch("EntityManagerFactoryReload#check#small");
		try {
			for (EntityManagerReloader rmh : EntityManagerReloader.getAllEntityManagerReloader(this)) {
				if (rmh != null) {
					rmh.checkAndReload();
				}
			}
		} finally {
			sw.stop();
		}
	}

	/**
	 * Synchronized together with updateEntityManager, so factory and manager recreation on one
	 * reloader never interleave. The monitor is exited even if create throws.
	 */
	public synchronized void updateEntityManagerFactory() {
		log.info("Recreating EntityManagerFactory {}", MiscUtil.identityToString(lastConf));
		MonitorUtil.enter(EMF_CREATE_MONITOR);
		try {
			JrEntityManagerFactory newEmf = emfCreator.create();
			if (newEmf != null) {
				// OpenJPA reads the mappings when its first broker is made: a mapping it rejects
				// fails here, before the working factory is reset onto the new one.
				((EntityManagerFactoryImpl) newEmf).getBrokerFactory().newBroker().close();
				// Callers keep the old factory object, which now delegates to the new factory.
				emf.jrReset(newEmf);
			} else {
				log.warn("Could not create new EntityManagerFactory, null was returned. Using old one.");
			}
		} finally {
			MonitorUtil.exit(EMF_CREATE_MONITOR);
		}
	}

	public synchronized void updateEntityManager(JrEntityManager entityManager, Object st, Map<?, ?> props) {
		try {
			// createdEntityManager reads this value to tell a recreation from a new manager.
			// Removing it in finally means later creations on this thread count as new.
			recreatingEntityManager.set(entityManager);
			emf.jrCreateEntityManager(st, props);
		} finally {
			recreatingEntityManager.remove();
		}
	}

	/**
	 * Returns the factory unchanged; a null factory passes through without a reloader.
	 */
	static Object baseWrapper(Object initialEntityManagerFactory, final EntityManagerFactoryCreator creator, OpenJPAConfiguration conf) {
		// factories created during a recreation are not wrapped again
		if (initialEntityManagerFactory != null && !MonitorUtil.isActive(EMF_CREATE_MONITOR)) {
			log.info("Created new {}", MiscUtil.identityToString(initialEntityManagerFactory));
			new EntityManagerFactoryReloader((JrEntityManagerFactory) initialEntityManagerFactory, creator, conf);
		}
		return initialEntityManagerFactory;
	}

	/**
	 * Repeats the provider call that first made the factory, using the same captured arguments.
	 */
	static abstract class EntityManagerFactoryCreator {
		protected abstract JrEntityManagerFactory create();
	}

}
