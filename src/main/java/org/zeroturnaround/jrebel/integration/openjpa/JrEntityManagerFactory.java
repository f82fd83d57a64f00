/*
 * Hooks on a wrapped factory that let a reloader attach, recreate managers and swap the delegate
 * factory.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import java.util.Map;

public interface JrEntityManagerFactory {

	void jrSetEntityManagerFactoryReloader(EntityManagerFactoryReloader entityManagerFactoryReloader);

	void jrCreateEntityManager(Object synchronizationType, Map<?, ?> props);

	void jrReset(JrEntityManagerFactory o);

}
