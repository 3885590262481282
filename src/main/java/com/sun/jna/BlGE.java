package com.sun.jna;

import java.lang.reflect.Method;

/** Tells whether methods take variable arguments, where the runtime can report it. */
public abstract class BlGE {

   /**
    * Reports whether the method takes variable arguments.
    */
   public abstract boolean a(Method method);
   /**
    * Fixed parameter count before the varargs one; 0 when there are no varargs.
    */
   public abstract int     b(Method method);



   /*
      Used where varargs cannot be detected; reports none.
    */
   public static final class IJo extends BlGE {
      public boolean a(Method method)            { return false; }
      public int b(Method method)        { return 0; }
   }




   /*
      Uses Method.isVarArgs(); the fixed parameter count excludes the varargs one.
    */
   public static final class JZfx extends BlGE {
      public boolean a(Method method)             { return method.isVarArgs(); }
      public int b(Method method)
      {
         // For example, (String, Object...) has 2 parameter types and gives 1.
         return method.isVarArgs() ? 
                method.getParameterTypes().length - 1 :
                0;
      }
   }



    /*
      The factory method.

      Uses reflection when Method.isVarArgs can be found; otherwise, or when
      the lookup is not allowed, falls back to reporting no varargs.
    */
   public static BlGE a()
   {
      try
      {
         Class[] noparams = new Class[0];
         Method m = null;
         // The lookup is by name, so a runtime without isVarArgs falls back rather than failing.
         m = Method.class.getMethod("isVarArgs", noparams);
         if ( m != null )
            return new JZfx();
      }
      catch (NoSuchMethodException | SecurityException ex)
      {
      }
      return new IJo();
   }


}
