/*
 * Wraps each JPA class transformer handed to a persistence unit in a wrapper whose delegate can be
 * swapped later. Wrappers are stored per class loader, and within that per identity of the
 * persistence unit info object. The first call for a unit builds a Jakarta or javax wrapper from
 * the transformer's interfaces and returns it. Later calls only point the existing wrapper at the
 * new transformer and return null. Each transform call on a wrapper goes to whatever target it
 * holds at that moment.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import jakarta.persistence.spi.ClassTransformer;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public abstract class ClassTransformerUtil {

	private static final Logger log = LoggerFactory.getLogger(OpenJPAPlugin.PRODUCT_PREFIX);

	/**
	 * Outer key is the unit's class loader; as a WeakHashMap it drops an entry once that loader is
	 * collected. Each inner map is synchronized and keyed by the identity string of a persistence
	 * unit info.
	 */
	private static final Map<ClassLoader, Map<String, WrapperClassTransformer<?>>> wrappedTransformerPerClassLoaderPersistence = new WeakHashMap<ClassLoader, Map<String, WrapperClassTransformer<?>>>();

	public static Object wrap(final Object persistenceUnitInfo, Object classTransformer) {
		ClassLoader cl = (ClassLoader) ReflectionUtil.invoke(persistenceUnitInfo, "getClassLoader");
		Map<String, WrapperClassTransformer<?>> wrappedTransformers;
		// Get-or-create of the inner map runs under the outer map's lock, so two threads asking
		// for the same loader end up sharing one inner map.
		synchronized (wrappedTransformerPerClassLoaderPersistence) {
			wrappedTransformers = wrappedTransformerPerClassLoaderPersistence.get(cl);
			if (wrappedTransformers == null) {
				wrappedTransformers = Collections.synchronizedMap(new HashMap<String, WrapperClassTransformer<?>>());
				wrappedTransformerPerClassLoaderPersistence.put(cl, wrappedTransformers);
			}
		}
		// Keyed by identity, not by unit name, so two distinct info objects with the same unit
		// name get separate wrappers.
		String puiId = MiscUtil.identityToString(persistenceUnitInfo);
		WrapperClassTransformer<?> wrappedTransformer = wrappedTransformers.get(puiId);
		if (log.isInfoEnabled()) {
			log.info("Registering new transformer on cl " + MiscUtil.identityToString(cl) + " for unit " + ReflectionUtil.invoke(persistenceUnitInfo, "getPersistenceUnitName") + " we replace old ? " + (wrappedTransformer != null) + " new identity" + MiscUtil.identityToString(classTransformer) + " for pui: " + puiId);
		}
		if (wrappedTransformer == null) {
			synchronized (wrappedTransformers) {
				WrapperClassTransformer<?> wrapper = null;
				try {
					// Any interface in the hierarchy whose name starts with the jakarta SPI
					// package selects the Jakarta wrapper. If none matches, or the Jakarta classes
					// cannot be loaded or cast, the javax wrapper is used.
					Iterator<Class<?>> iterator = ClassReflectionUtil.getClassHierarchy(classTransformer.getClass()).iterator();
					while (iterator.hasNext()) {
						Class<?> c = iterator.next();
						if (c.isInterface() && c.getName().startsWith("jakarta.persistence.spi")) {
							wrapper = new JakartaWrapperClassTransformer(classTransformer);
							break;
						}
					}
				} catch (NoClassDefFoundError e) { // fall back to the javax wrapper
				} catch (ClassCastException e) { // fall back to the javax wrapper
				}
				if (wrapper == null) {
					wrapper = new JavaxWrapperClassTransformer(classTransformer);
				}
				wrappedTransformers.put(puiId, wrapper);
				// A non-null return tells the caller a new wrapper was made. The null at the end
				// means an existing wrapper now delegates to the new transformer.
				return wrapper;
			}
		} else {
			wrappedTransformer.setTarget(classTransformer);
		}
		return null;
	}

	abstract static class WrapperClassTransformer<T> {

		protected WrapperClassTransformer(T target) {
			this.target = target;
		}

		protected T target;

		/**
		 * The cast is unchecked, so this method does not verify that the object has the same JPA
		 * API as the wrapper.
		 */
		@SuppressWarnings("unchecked")
		void setTarget(Object target) {
			this.target = (T) target;
		}

		public abstract byte[] transform(final ClassLoader cl, final String name,
				final Class<?> previousVersion,
				final ProtectionDomain pd,
				byte[] bytes) throws IllegalClassFormatException;

		@Override
		public String toString() {
			return "JRebel wrapping JPA transformer: " + target.toString();
		}

	}

	/**
	 * The constructor casts its argument to the javax transformer type, so passing any other
	 * object throws ClassCastException.
	 */
	private static class JavaxWrapperClassTransformer extends WrapperClassTransformer<javax.persistence.spi.ClassTransformer>
			implements javax.persistence.spi.ClassTransformer {

		JavaxWrapperClassTransformer(Object target) {
			super((javax.persistence.spi.ClassTransformer) target);
		}

		@Override
		public byte[] transform(final ClassLoader cl, final String name,
				final Class<?> previousVersion,
				final ProtectionDomain pd,
				byte[] bytes) throws IllegalClassFormatException {
			return target.transform(cl, name, previousVersion, pd, bytes);
		}

	}

	/**
	 * Same shape as the javax wrapper, but the constructor cast requires a Jakarta transformer.
	 */
	private static class JakartaWrapperClassTransformer extends WrapperClassTransformer<ClassTransformer>
			implements ClassTransformer {

		JakartaWrapperClassTransformer(Object target) {
			super((jakarta.persistence.spi.ClassTransformer) target);
		}

		@Override
		public byte[] transform(final ClassLoader cl, final String name,
				final Class<?> previousVersion,
				final ProtectionDomain pd,
				byte[] bytes) throws IllegalClassFormatException {
			return target.transform(cl, name, previousVersion, pd, bytes);
		}

	}

}
