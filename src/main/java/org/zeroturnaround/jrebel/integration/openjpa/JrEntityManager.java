/*
 * Hooks on a wrapped entity manager that let a reloader attach and swap its delegate.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

public interface JrEntityManager {

	public void jrSetInvocationHandler(EntityManagerReloader handler);

	public EntityManagerReloader jrGetEntityManagerReloader();

	public void jrReset(JrEntityManager o);

}
