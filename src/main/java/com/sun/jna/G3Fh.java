/*
 * Gives each thread its own baet: on the thread's first get(), one is built with 4L and its ˊ() is
 * called.
 */
package com.sun.jna;

public final class G3Fh extends ThreadLocal {
   public baet a()
      {
         baet poolalt = new baet(4L);
         poolalt.ˊ();
         return poolalt;
      }
   public Object initialValue()
      {
         return a();
      }
}
