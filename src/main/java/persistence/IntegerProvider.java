/*
 * Supplies the int from PersistenceModule.provideInteger, boxed on each get; create returns one
 * shared instance kept in InstanceHolder.
 */
package persistence;

import di.Provider;

public final class IntegerProvider implements Provider<Integer> {
   public IntegerProvider() {
      super();
   }

   public static IntegerProvider create() {
      return InstanceHolder.getInstance();
   }

   public static int provideInteger() {
      return PersistenceModule.provideInteger();
   }

   @Override
   public Integer get() {
      return provideInteger();
   }

   public abstract static class InstanceHolder {
      /**
       * Built on first use of InstanceHolder; class initialization runs once even across threads.
       */
      public static final IntegerProvider INSTANCE = new IntegerProvider();

      public InstanceHolder() {
         super();
      }

      public static IntegerProvider getInstance() {
         return INSTANCE;
      }
   }
}
