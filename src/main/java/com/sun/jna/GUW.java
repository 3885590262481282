package com.sun.jna;

public class GUW extends nMbG {

   public static final long ˊ = 1L;

   /** Size passed to the superclass, taken from Native. */
   public static final int ˏ = Native.LONG_SIZE;

   /** Creates an instance with value 0. */
   public GUW()
   {
      this(0);
   }

   /** Creates an instance with the given value, not unsigned. */
   public GUW(long value)
   {
      this(value, false);
   }

   /** Creates an instance with the given value and unsigned flag. */
   public GUW(long value, boolean unsigned)
   {
      // Every instance passes the same size, so instances differ only by value and flag.
      super(ˏ, value, unsigned);
   }

}
