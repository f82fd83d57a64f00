/*
 * Tracks one entity manager, or none, together with the factory reloader, configuration and
 * creation arguments needed to rebuild it. Each instance adds itself to a static registry on
 * construction; lookups return copies so callers iterate without holding the lock. checkAndReload
 * asks the configuration's monitored resources and any registered watcher whether anything
 * changed. If so, it recreates the factory and then the manager, with the factory's class loader
 * as the context loader.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class EntityManagerReloader {

	private static final Logger log = LoggerFactory.getLogger(OpenJPAPlugin.PRODUCT_PREFIX);

	private final EntityManagerFactoryReloader factory;
	private final OpenJPAConfiguration conf;
	private final JrEntityManager target;
	private final Object synchronizationType;
	private final Map<?, ?> props;

	private static final Collection<EntityManagerReloader> methodHandlers = Collections.synchronizedSet(WeakUtil.<EntityManagerReloader> createWeakHashSet());
	/**
	 * updated looks watchers up by conf, so registerWatcher must receive that same configuration
	 * object.
	 */
	private static final Map<Object, Watcher> confToWatcher = Collections.synchronizedMap(new WeakIdentityHashMap<Object, Watcher>());

	public EntityManagerReloader(EntityManagerFactoryReloader factory, OpenJPAConfiguration conf, JrEntityManager target, Object synchronizationType, Map<?, ?> props) {
		this.factory = factory;
		this.conf = conf;
		this.target = target;
		this.synchronizationType = synchronizationType;
		this.props = props;
		// With a null target, only the factory is recreated on reload.
		if (target != null) {
			target.jrSetInvocationHandler(this);
		}
		methodHandlers.add(this);
	}

	/**
	 * Accepts either a reloader or an entity manager; for a manager it removes the reloader
	 * attached to it.
	 */
	public static void remove(Object o) {
		if (o instanceof JrEntityManager) {
			methodHandlers.remove(((JrEntityManager) o).jrGetEntityManagerReloader());
		} else {
			methodHandlers.remove(o);
		}
	}

	/**
	 * Matches by factory identity, under the set's lock.
	 */
	public static List<EntityManagerReloader> getAllEntityManagerReloader(EntityManagerFactoryReloader factory) {
		List<EntityManagerReloader> result;
		synchronized (methodHandlers) {
			result = new ArrayList<EntityManagerReloader>();
			for (EntityManagerReloader r : methodHandlers) {
				if (r.factory == factory) {
					result.add(r);
				}
			}
		}
		return result;
	}

	public static List<EntityManagerReloader> getAllEntityManagerReloader() {
		synchronized (methodHandlers) {
			return new ArrayList<EntityManagerReloader>(methodHandlers);
		}
	}

	public static void registerWatcher(Object openJPAConfiguration, Watcher watcher) {
		confToWatcher.put(openJPAConfiguration, watcher);
	}

	/**
	 * Synchronized so two threads never rebuild through the same reloader at once.
	 */
	public synchronized void checkAndReload() {
		if (updated()) {
			ClassLoader cl = factory.getClassLoader();
			// A loader JRebel no longer has registered means the application is gone, so no
			// rebuild is attempted.
			if (!IntegrationFactory.getInstance().isRegisteredClassLoader(cl)) {
				log.warn("Backing ClassLoader {} is closed, skip recreate", MiscUtil.identityToString(cl));
				return;
			}
			ClassLoader old = null;
			if (cl != null) {
				old = MiscUtil.setContextClassLoader(cl);
			}
			try {
				// The factory is rebuilt first, because the manager is then created from the
				// factory that has just been reset.
				factory.updateEntityManagerFactory();
				if (target != null) {
					factory.updateEntityManager(target, synchronizationType, props);
				}
			} catch (Throwable t) {
				log.error(t.getMessage(), t);
			} finally {
				if (cl != null) {
					MiscUtil.setContextClassLoader(old);
				}
			}
		}
	}

	/**
	 * Both sources are always evaluated and logged. For example, one modified resource and no
	 * watcher yields true.
	 */
	private boolean updated() {
		Set<?> modified = MonitoredResourceManager.modified(conf);
		if (modified.size() > 0) {
			log.info("Reconfiguring EntityManagerFactory due to changes in " + modified + " from {}", MiscUtil.identityToString(conf));
		}
		Watcher w = confToWatcher.get(conf);
		boolean changed = w != null && w.hasChanged();
		if (changed) {
			log.info("Reconfiguring EntityManagerFactory due to watcher changes in " + w.getAddedOrChangedPaths() + " from {}", MiscUtil.identityToString(conf));
		}
		return changed || modified.size() > 0;
	}

}
