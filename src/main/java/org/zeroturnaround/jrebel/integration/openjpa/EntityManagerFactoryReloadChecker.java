/*
 * Runs OpenJPA reload checks before every JRebel reload check and defers OpenJPA's persistent-type
 * loading until those checks are done. The static initializer registers a single runnable. While
 * the reload monitor is active, queueLoadPersistentTypes records broker-factory and class-loader
 * pairs instead of loading, and returns true. The runnable first calls checkAndReload on every
 * EntityManagerReloader inside the monitor. It then drains the queue and loads persistent types
 * for each recorded pair.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.openjpa.kernel.AbstractBrokerFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class EntityManagerFactoryReloadChecker {

	private static final Logger log = LoggerFactory.getLogger(OpenJPAPlugin.PRODUCT_PREFIX);

	private static final String RELOAD_MONITOR = "OPENJPA_RELOAD";

	private static boolean isActive() {
		return MonitorUtil.isActive(RELOAD_MONITOR);
	}

	private static void enter() {
		MonitorUtil.enter(RELOAD_MONITOR);
	}

	private static void exit() {
		MonitorUtil.exit(RELOAD_MONITOR);
	}

	/**
	 * Pending loads per broker factory. A set is used so the same loader is loaded only once per
	 * factory.
	 */
	private static final Map<AbstractBrokerFactory, Set<ClassLoader>> abstractBrokerFactorys =
			Collections.synchronizedMap(new HashMap<AbstractBrokerFactory, Set<ClassLoader>>());

	private static final Runnable beforeReloadCheck = new Runnable() {

		public void run() {
			StopWatch sw = log.createStopWatch("EntityManagerFactoryReload#check");
			try {
				// The monitor is held during the checks, so any persistent-type loads they trigger
				// are queued rather than run inline.
				enter();
				for (EntityManagerReloader rmh : EntityManagerReloader.getAllEntityManagerReloader()) {
					if (rmh != null) {
						rmh.checkAndReload();
					}
				}
			} finally {
				exit();
				sw.stop();
			}
			sw = log.createStopWatch("EntityManagerFactoryReload#event");
			try {
				// Copy-and-clear happens under the lock, and loading then runs outside it. Entries
				// queued after the clear wait for the next run.
				Map<AbstractBrokerFactory, Set<ClassLoader>> queuedAbstractBrokerFactorys = new HashMap<AbstractBrokerFactory, Set<ClassLoader>>();
				synchronized (abstractBrokerFactorys) {
					queuedAbstractBrokerFactorys.putAll(abstractBrokerFactorys);
					abstractBrokerFactorys.clear();
				}
				for (Map.Entry<AbstractBrokerFactory, Set<ClassLoader>> entry : queuedAbstractBrokerFactorys.entrySet()) {
					AbstractBrokerFactory key = entry.getKey();
					Set<ClassLoader> value = entry.getValue();
					for (ClassLoader cl : value) {
						// OpenJPA resolves the types through the queued loader as the context
						// loader. The previous loader is restored even if loading throws.
						ClassLoader old = MiscUtil.setContextClassLoader(cl);
						try {
							log.info("Load persistent types in {} for {}", MiscUtil.identityToString(cl), MiscUtil.identityToString(key));
							key.loadPersistentTypes(cl);
						} finally {
							MiscUtil.setContextClassLoader(old);
						}
					}
				}
			} finally {
				sw.stop();
			}
		}

	};

	static {
		// register reloading runnable for all class loaders
		ReloaderFactory.getInstance().addBeforeReloadCheck(beforeReloadCheck);
	}

	/**
	 * Returns true when the pair was queued, so the caller can skip its own load. Returns false
	 * when no reload check is running.
	 */
	public static boolean queueLoadPersistentTypes(AbstractBrokerFactory broker, ClassLoader cl) {
		if (isActive()) {
			synchronized (abstractBrokerFactorys) {
				Set<ClassLoader> classLoaders = abstractBrokerFactorys.get(broker);
				if (classLoaders == null) {
					// define a Set because calling of loadPersistentTypes of AbstractBrokerFactory is done only one time by broker factory and classloader
					classLoaders = new HashSet<ClassLoader>();
					abstractBrokerFactorys.put(broker, classLoaders);
				}
				classLoaders.add(cl);
			}
			return true;
		} else {
			return false;
		}
	}

}
