/*
 * Keeps a baet for each weakly held resource, keyed by reference identity; once a resource is
 * collected, its reference lands in queue a and ˊ() removes that entry from b.
 */
package com.sun.jna;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;

public class GOHp {
  public ReferenceQueue<Object> a = new ReferenceQueue<Object>();
  public IdentityHashMap<Reference<Object>, baet> b =
      new IdentityHashMap<Reference<Object>, baet>();

  public synchronized void ˊ() {
    Reference<?> ref;
    while ((ref = a.poll()) != null) {
      b.remove(ref);
    }
  }

  /**
   * Purges cleared entries before each add, so b shrinks without separate ˊ() calls.
   */
  public synchronized void ˋ(Object resource, baet pool) {
    ˊ();
    Reference<Object> ref = new WeakReference<Object>(resource, a);
    b.put(ref, pool);
  }
}
