// Stand-in for the reloading agent's SDK (see README.md): keys held weakly, compared by identity.
package org.zeroturnaround.javarebel.integration.util;

import org.apache.commons.collections4.map.AbstractReferenceMap.ReferenceStrength;
import org.apache.commons.collections4.map.ReferenceIdentityMap;

public class WeakIdentityHashMap<K, V> extends ReferenceIdentityMap<K, V> {

  public WeakIdentityHashMap() {
    super(ReferenceStrength.WEAK, ReferenceStrength.HARD);
  }
}
