package org.zeroturnaround.jrebel.integration.openjpa;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.openjpa.kernel.AbstractBrokerFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.Factory;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Used to create a wrapper for an existing {@see javax.persistence.EntityManagerFactory}
 * object that would re-create the {@see javax.persistence.EntityManagerFactory} and all
 * {@see javax.persistence.EntityManager} objects whenever they have been changes (classes or config).
 */
public class EntityManagerFactoryWrapper {

	private static final Logger log = LoggerFactory.getLogger(OpenJPAPlugin.PRODUCT_PREFIX);

	private static final String RELOAD_MONITOR = "OPENJPA_RELOAD";
	/**
	 * A weak set, so a handler leaves it once no proxy or other reference holds it.
	 */
	private static final Collection<ReloadingMethodHandler> methodHandlers = Collections.synchronizedSet(WeakUtil
			.<ReloadingMethodHandler> createWeakHashSet());
	/**
	 * Maps a broker factory to the loaders whose persistent-type loads were deferred during a
	 * reload. checkAndReload drains it.
	 */
	private static final Map<AbstractBrokerFactory, Set<ClassLoader>> abstractBrokerFactorys = 
			Collections.synchronizedMap(new HashMap<AbstractBrokerFactory,Set<ClassLoader>>());

	private static boolean isActive() {
		return MonitorUtil.isActive(RELOAD_MONITOR);
	}

	private static void enter() {
		MonitorUtil.enter(RELOAD_MONITOR);
	}

	private static void exit() {
		MonitorUtil.exit(RELOAD_MONITOR);
	}
	
	// Registers a handler without a target; it only reloads through the factory.
	public static Object wrap(final Factory factory, final UpdateChecker up2date) {
		// The handler itself is returned rather than a proxy, so remove can take it directly.
		ReloadingMethodHandler rmh = new ReloadingMethodHandler(null, factory, up2date);
		methodHandlers.add(rmh);
		return rmh;
	}

	/**
	 * target must not be null. The proxy implements only the direct interfaces of the target's
	 * class.
	 */
	public static Object wrap(final Object target, final Factory factory, final UpdateChecker up2date) {
        Class<?> klass = target.getClass();
		ReloadingMethodHandler rmh = new ReloadingMethodHandler(target, factory, up2date);
		methodHandlers.add(rmh);
		return Proxy.newProxyInstance(
				klass.getClassLoader(),	
				klass.getInterfaces(),
				rmh);
	}

	/**
	 * Takes either a proxy or a bare handler, matching the two forms of wrap.
	 */
	public static void remove(Object o) {
		if (o != null && Proxy.isProxyClass(o.getClass())) {
			methodHandlers.remove(Proxy.getInvocationHandler(o));
		} else {
			methodHandlers.remove(o);
		}
	}

	public static void checkAndReload() {
		// Skip when a reload is already in progress.
		if (isActive()) {
			return;
		}

		StopWatch sw = log.createStopWatch("EntityManagerFactoryReload");
		try {

			// Create a copy and allow to register new handlers in the meantime
			Map<AbstractBrokerFactory, Set<ClassLoader>> queuedAbstractBrokerFactorys = 
					new HashMap<AbstractBrokerFactory, Set<ClassLoader>>();
			List<ReloadingMethodHandler> list;
			// Copied under the set's lock because iterating a synchronized set needs that lock.
			// Handlers can then add or remove themselves during the loop.
			synchronized (methodHandlers) {
				list = new ArrayList<ReloadingMethodHandler>(methodHandlers);
			}
			
			// While the monitor is active, queueLoadPersistentTypes defers loads instead of
			// running them.
			enter();
			try {
				for (ReloadingMethodHandler rmh : list) {
					if (rmh != null) {
						rmh.checkAndReload();
					}
				}
				synchronized (abstractBrokerFactorys) {
					queuedAbstractBrokerFactorys.putAll(abstractBrokerFactorys);
					abstractBrokerFactorys.clear();
				}
			} finally {
				// Cleared again so that a failed check leaves no queued loads behind for the next
				// run.
				abstractBrokerFactorys.clear();
				exit();
			}
			
			// Reload collected AbstractBrokerFactory##loadPersistentTypes(ClassLoader)
			for (Map.Entry<AbstractBrokerFactory, Set<ClassLoader>> entry : queuedAbstractBrokerFactorys.entrySet()) {
				AbstractBrokerFactory key = entry.getKey();
				Set<ClassLoader> value = entry.getValue();
				for (ClassLoader cl : value) {
					key.loadPersistentTypes(cl);
				}
			}
			
		} finally {
			if (sw != null) {
				sw.stop();
			}
		}
	}

	/**
	 * Returns true when the load was deferred. False means the caller must load now. A repeated
	 * loader is stored only once per broker.
	 */
	public static boolean queueLoadPersistentTypes(AbstractBrokerFactory broker, ClassLoader cl) {
		// when entering here we don't know yet if we are going to do a rewiring or may need one
		// so we just keep track of persistent types that are being loaded and call
		// AbstractBrokerFactory#loadPersistentTypes() only after we are done checking out the
		// classes.
		if (isActive()) {
			synchronized (abstractBrokerFactorys) {
				Set<ClassLoader> classLoaders = abstractBrokerFactorys.get(broker);
				if (classLoaders == null) {
					classLoaders = new HashSet<ClassLoader>();
					abstractBrokerFactorys.put(broker, classLoaders);
				}
				classLoaders.add(cl);
			}
			return true;
		}
		return false;
	}

	private static class ReloadingMethodHandler implements InvocationHandler {
		private Object target;
		private final Factory factory;
		private final UpdateChecker up2date;

		private ReloadingMethodHandler(final Object target, final Factory factory, final UpdateChecker up2date) {
			this.target = target;
			this.factory = factory;
			this.up2date = up2date;
		}

		@Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			try {
				return method.invoke(getTarget(method), args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}

		public Object getTarget(final Method method) throws Throwable {
			// No need to ask if the target gets close'd or the close gets checked or is a basic method.
			if (!Object.class.equals(method.getDeclaringClass())
					&& !method.getName().equals("isOpen")
					&& !method.getName().equals("close")) {

				// if target is there and is up to date then it is fine
				synchronized (this) {
					// Under the handler lock, concurrent calls rebuild once. The handler is
					// removed first because the factory registers a replacement. If create fails,
					// the old target stays and only an error is logged.
					if (up2date.updated()) {
						try {
							methodHandlers.remove(this);
							target = factory.create();
						} catch (Throwable t) {
							log.error(null, t);
						}
					}
				}
			}

			return target;
		}

		/**
		 * Same check as getTarget, but run for every handler from the static checkAndReload.
		 */
		public synchronized void checkAndReload() {
			if (up2date.updated()) {
				try {
					methodHandlers.remove(this);
					target = factory.create();
				} catch (Throwable t) {
					log.error(null, t);
				}
			}
		}

	}

}
