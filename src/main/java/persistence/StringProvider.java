/*
 * Supplies the String from PersistenceModule.provideString; each get calls the module again
 * through Preconditions.checkNotNull, and create returns one shared instance.
 */
package persistence;

import di.Preconditions;
import di.Provider;

public final class StringProvider implements Provider<String> {
   public StringProvider() {
      super();
   }

   public static StringProvider create() {
      return InstanceHolder.getInstance();
   }

   public static String provideString() {
      return (String)Preconditions.checkNotNull(PersistenceModule.provideString(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public String get() {
      return provideString();
   }

   public abstract static class InstanceHolder {
      /**
       * Built when InstanceHolder is first used, which class initialization makes happen once.
       */
      public static final StringProvider INSTANCE = new StringProvider();

      public InstanceHolder() {
         super();
      }

      public static StringProvider getInstance() {
         return INSTANCE;
      }
   }
}
