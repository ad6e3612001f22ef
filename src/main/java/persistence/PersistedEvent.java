/*
 * Abstract record of a stored event with its id, TransportContext and EventMessage; create builds
 * a PersistedEventImpl, which rejects a null context or event.
 */
package persistence;

import transport.EventMessage;
import transport.TransportContext;

public abstract class PersistedEvent {
   public PersistedEvent() {
      super();
   }

   public static PersistedEvent create(long id, TransportContext transportContext, EventMessage event) {
      return new PersistedEventImpl(id, transportContext, event);
   }

   public abstract EventMessage getEvent();

   public abstract long getId();

   public abstract TransportContext getTransportContext();
}
