/*
 * Hooks for Jakarta persistence providers. Each hook hands the newly created factory to
 * baseWrapper together with a creator that repeats the same provider call with the same arguments.
 * The native path passes no configuration, so its first reloader appears with the first entity
 * manager. The container path passes the configuration, so it is watched immediately.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import jakarta.persistence.spi.PersistenceProvider;
import jakarta.persistence.spi.PersistenceUnitInfo;

import java.util.Map;

import org.apache.openjpa.conf.OpenJPAConfiguration;

public class JPAJakartaWrapper {

	// wrapping methods
	
	public static Object wrapNative(final PersistenceProvider pp, Object initialEntityManagerFactory, final String emName, final Map<?, ?> map) {
		return EntityManagerFactoryReloader.baseWrapper(initialEntityManagerFactory, new EntityManagerFactoryReloader.EntityManagerFactoryCreator() {
			@Override
			public JrEntityManagerFactory create() {
				return (JrEntityManagerFactory) pp.createEntityManagerFactory(emName, map);
			}
		}, null);
	}
	
	public static Object wrapContainer(final PersistenceProvider pp, Object initialEntityManagerFactory, final PersistenceUnitInfo info, final Map<?, ?> map, OpenJPAConfiguration conf) {
		return EntityManagerFactoryReloader.baseWrapper(initialEntityManagerFactory, new EntityManagerFactoryReloader.EntityManagerFactoryCreator() {
			@Override
			public JrEntityManagerFactory create() {
				return (JrEntityManagerFactory) pp.createContainerEntityManagerFactory(info, map);
			}
		}, conf);
	}

}
