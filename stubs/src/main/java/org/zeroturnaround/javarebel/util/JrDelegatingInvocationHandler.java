// Stand-in for the reloading agent's SDK (see README.md).
package org.zeroturnaround.javarebel.util;

import java.lang.reflect.InvocationHandler;

public interface JrDelegatingInvocationHandler extends InvocationHandler {

  Object getDelegate();
}
