/*
 * Supplies a String derived from a Context: each get pulls a Context from the ContextProvider,
 * hands it to PersistenceModule.provideStringForContext and passes the result through
 * Preconditions.checkNotNull.
 */
package persistence;

import android.content.Context;
import di.Preconditions;
import di.Provider;
import provider.ContextProvider;

public final class ContextStringProvider implements Provider<String> {
   public final ContextProvider contextProvider;

   public ContextStringProvider(ContextProvider contextProvider) {
      super();
      this.contextProvider = contextProvider;
   }

   public static ContextStringProvider create(ContextProvider contextProvider) {
      return new ContextStringProvider(contextProvider);
   }

   /**
    * Static form lets callers compute the value from a Context they already hold, without a
    * provider instance.
    */
   public static String provideStringForContext(Context context) {
      return (String)Preconditions.checkNotNull(PersistenceModule.provideStringForContext(context), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public String get() {
      return provideStringForContext((Context)this.contextProvider.get());
   }
}
