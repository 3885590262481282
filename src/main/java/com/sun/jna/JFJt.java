/*
 * Gives each thread its own Set of wg9B: the thread's first get() creates a new wg9B.gMvO.
 */
package com.sun.jna;

import java.util.Set;

public final class JFJt extends ThreadLocal 
{

   public synchronized Set<wg9B> a()
   {
      return new wg9B.gMvO();
   }

   public Object initialValue()
   {
      return a();
   }


}
