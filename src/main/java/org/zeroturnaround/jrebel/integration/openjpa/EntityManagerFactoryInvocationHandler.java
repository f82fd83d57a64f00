/*
 * Puts an OpenJPA EntityManagerFactory behind a proxy so it can be rebuilt when the monitored
 * resources of its configuration change. Each createEntityManager result is wrapped through
 * EntityManagerFactoryWrapper, along with a factory that rebuilds the EntityManagerFactory under
 * the captured context class loader and then creates and registers a fresh manager. lastConf
 * tracks the newest configuration, and confToEntityManager holds its registered wrapper; each
 * registration replaces the previous one. Every other call is forwarded to the current delegate.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.apache.openjpa.persistence.OpenJPAEntityManagerSPI;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.Factory;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.util.JrDelegatingInvocationHandler;

class EntityManagerFactoryInvocationHandler implements JrDelegatingInvocationHandler {

	/**
	 * Each registration removes the lastConf entry before adding the new one, so this map holds at
	 * most one entry.
	 */
	private volatile Map<OpenJPAConfiguration, Object> confToEntityManager = Collections.synchronizedMap(new HashMap<OpenJPAConfiguration, Object>());

	private static final Logger log = LoggerFactory.getLogger(OpenJPAPlugin.PRODUCT_PREFIX);
	
	private final JPAWrapper.EntityManagerFactoryCreator emfCreator;
	private EntityManagerFactory emf;
	private OpenJPAConfiguration lastConf;
	/**
	 * Held weakly so the handler does not keep the creating thread's loader reachable; once it is
	 * collected, rebuilds run under the caller's loader.
	 */
	private final WeakReference<ClassLoader> contextCl;
	
	/**
	 * A null factory yields null, and the proxy exposes only the interfaces declared directly by
	 * the factory's own class.
	 */
	static EntityManagerFactory wrap(EntityManagerFactory initial, JPAWrapper.EntityManagerFactoryCreator creator, OpenJPAConfiguration conf) {
		if (initial != null) {
            Class<?> klass = initial.getClass();
			return (EntityManagerFactory) Proxy.newProxyInstance(
					klass.getClassLoader(),	
					klass.getInterfaces(),
					new EntityManagerFactoryInvocationHandler(initial, creator, conf));
		} else {
			return null;
		}
	}

	private EntityManagerFactoryInvocationHandler(EntityManagerFactory emf, JPAWrapper.EntityManagerFactoryCreator emfCreator,
			OpenJPAConfiguration lastConf) {
		this.emfCreator = emfCreator;
		this.emf = emf;
		this.lastConf = lastConf;

		// Captured at construction so that later rebuilds, possibly on another thread, use the
		// loader that was current at creation.
		contextCl = new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader());
		if (lastConf != null) {

			// This registration has no target, so when the initial configuration changes it only
			// rebuilds the EntityManagerFactory and creates no manager.
			Factory f = new Factory() {
				@Override
                public Object create() throws Throwable {
					updateEntityManagerFactory();
					return null;
				}
			};
			Object o = EntityManagerFactoryWrapper.wrap(f, new UpToDateHelper(lastConf));
			confToEntityManager.put(lastConf, o);
			log.info("Register first EntityManagerFactory, with conf {}", MiscUtil.identityToString(lastConf));
		}
	}

	/**
	 * Synchronized so that rebuilds triggered from several wrappers run one at a time.
	 */
	private synchronized void updateEntityManagerFactory() throws Throwable {
		log.info("Recreating EntityManagerFactory {}", MiscUtil.identityToString(lastConf));
		ClassLoader cl = contextCl.get();
		ClassLoader old = null;
		if (cl != null) {
			// Keeps the previous loader so the finally block can restore it; a restore only
			// happens when one was set.
			old = MiscUtil.setContextClassLoader(cl);
		}
		try {
			EntityManagerFactory newEmf = emfCreator.create();
			if (newEmf != null) {
				emf = newEmf;
			} else {
				// A null result leaves the previous delegate in place.
				log.warn("Could not create new EntityManagerFactory, null was returned. Using old one.");
			}
		} finally {
			if (cl != null) {
				MiscUtil.setContextClassLoader(old);
			}
		}
	}
	
	@Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
		// Dispatching by name alone means every overload of createEntityManager gets its result
		// wrapped.
		if ("createEntityManager".equals(method.getName())) {
			return invokeCreateEntityManager(method, args);
		} else {
			return invokeInternal(method, args);
		}
	}

	private Object invokeCreateEntityManager(final Method method, final Object[] args) throws Throwable {
		// Runs once the wrapped manager reports a changed configuration. It rebuilds the factory
		// first, so the new manager comes from the new factory, and its return value becomes the
		// existing proxy's new target.
		Factory factory = new Factory() {
			@Override
            public Object create() throws Throwable {
				updateEntityManagerFactory();
				OpenJPAEntityManagerSPI result = (OpenJPAEntityManagerSPI) invokeInternal(method, args);
				log.info("Recreated EntityManager {}", MiscUtil.identityToString(result));
				return EntityManagerFactoryInvocationHandler.this.registerNewEntityManager(result, this);
			}
		};

		OpenJPAEntityManagerSPI result = (OpenJPAEntityManagerSPI) invokeInternal(method, args);
		log.info("Wrapping new {}", MiscUtil.identityToString(result));
		return registerNewEntityManager(result, factory);
	}

	private Object registerNewEntityManager(OpenJPAEntityManagerSPI result, Factory factory) {
		// Unregisters the previous wrapper before lastConf is overwritten; otherwise
		// EntityManagerFactoryWrapper.checkAndReload would keep checking it.
		EntityManagerFactoryWrapper.remove(confToEntityManager.remove(lastConf));
		lastConf = result.getConfiguration();
		Object o = EntityManagerFactoryWrapper.wrap(result, factory, new UpToDateHelper(lastConf));
		confToEntityManager.put(lastConf, o);
		return o;
	}
	

	private Object invokeInternal(final Method method, final Object[] args) throws Throwable {
		// The NullPointerException is wrapped so that the catch below rethrows it unwrapped,
		// like any exception thrown by the invoked method.
		try {
			if (emf == null) {
				log.warn("Entity manager factory is null");
				throw new InvocationTargetException(new NullPointerException());
			}
			// A closed factory is only logged; the call still reaches it.
			if (!emf.isOpen()) {
				log.warn("Entity manager factory was closed. We shouldn't be invoking any " +
						"methods on a cloased factory!");
			}
            return method.invoke(emf, args);
		} catch (InvocationTargetException e) {
			// Rethrows the underlying exception, so callers see what the real factory would have
			// thrown.
			throw e.getCause();
		}
	}

	@Override
    public Object getDelegate() {
		return emf;
	}

	private static class UpToDateHelper implements UpdateChecker {
		private final OpenJPAConfiguration conf;

		public UpToDateHelper(OpenJPAConfiguration conf) {
			this.conf = conf;
		}

		@Override
		public boolean updated() {
			// This runs on every check, and any change among this configuration's monitored
			// resources counts as an update.
			Set<?> modified = MonitoredResourceManager.modified(conf);
			if (modified.size() > 0) {
				log.info("Reconfiguring EntityManagerFactory due to changes in " + modified + " from {}", MiscUtil.identityToString(conf));
			}
			return modified.size() > 0;
		}
	}

}
