/*
 * Closeable storage contract for events grouped by TransportContext: persist wraps an EventMessage
 * as a PersistedEvent, and loading, deleting, failure recording, pending checks and per-context
 * next call times work on those records.
 */
package persistence;

import java.io.Closeable;
import transport.EventMessage;
import transport.TransportContext;

public interface EventStore extends Closeable {
   void updateNextCallTime(TransportContext transportContext, long time);

   PersistedEvent persist(TransportContext transportContext, EventMessage event);

   Iterable<PersistedEvent> loadEvents(TransportContext transportContext);

   boolean hasPendingEvents(TransportContext transportContext);

   void deleteEvents(Iterable<PersistedEvent> events);

   int getEventCount();

   void recordFailure(Iterable<PersistedEvent> events);

   long getNextCallTime(TransportContext transportContext);

   Iterable<TransportContext> loadAll();
}
