/*
 * Supplies the EventStoreHandle from PersistenceModule.provideEventStore through one shared
 * provider instance; each get calls the module again and passes its result through
 * Preconditions.checkNotNull.
 */
package persistence;

import di.Preconditions;
import di.Provider;

public final class PersistedEventStoreProvider implements Provider<EventStoreHandle> {
   public PersistedEventStoreProvider() {
      super();
   }

   public static PersistedEventStoreProvider create() {
      return InstanceHolder.getInstance();
   }

   public static EventStoreHandle provideEventStore() {
      return (EventStoreHandle)Preconditions.checkNotNull(PersistenceModule.provideEventStore(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public EventStoreHandle get() {
      return provideEventStore();
   }

   public abstract static class InstanceHolder {
      /**
       * Created once, on first use of InstanceHolder, so create always hands out this same object.
       */
      public static final PersistedEventStoreProvider INSTANCE = new PersistedEventStoreProvider();

      public InstanceHolder() {
         super();
      }

      public static PersistedEventStoreProvider getInstance() {
         return INSTANCE;
      }
   }
}
