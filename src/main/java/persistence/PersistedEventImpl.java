/*
 * Immutable value implementation of PersistedEvent: the constructor rejects a null context or
 * event, and equals, hashCode and toString all cover id, context and event together.
 */
package persistence;

import transport.EventMessage;
import transport.TransportContext;

public final class PersistedEventImpl extends PersistedEvent {
   public final long eventId;
   public final TransportContext transportContext;
   public final EventMessage event;

   public PersistedEventImpl(long eventId, TransportContext transportContext, EventMessage event) {
      super();
      this.eventId = eventId;
      // Checks run in this order, so when both arguments are null the message names
      // transportContext.
      if (transportContext == null) {
         throw new NullPointerException("Null transportContext");
      } else {
         this.transportContext = transportContext;
         if (event == null) {
            throw new NullPointerException("Null event");
         } else {
            this.event = event;
         }
      }
   }

   @Override
   public EventMessage getEvent() {
      return this.event;
   }

   @Override
   public long getId() {
      return this.eventId;
   }

   @Override
   public TransportContext getTransportContext() {
      return this.transportContext;
   }

   @Override
   public boolean equals(Object other) {
      if (other == this) {
         return true;
      }
      // Any PersistedEvent subclass can be equal, since the comparison goes through its getters
      // rather than fields.
      if (other instanceof PersistedEvent) {
         PersistedEvent that = (PersistedEvent)other;
         if (this.eventId == that.getId() && this.transportContext.equals(that.getTransportContext()) && this.event.equals(that.getEvent())) {
            return true;
         }
      }
      return false;
   }

   @Override
   public int hashCode() {
      long id = this.eventId;
      // Folds the 64-bit id into 32 bits by xoring its halves, e.g. id 4294967301 (2^32 + 5) gives
      // 1 ^ 5 = 4, then mixes in each field with the multiplier 1000003; for id 1 the first step
      // is 1 ^ 1000003 = 1000002.
      int hash = (((int)(id ^ id >>> 32) ^ 1000003) * 1000003 ^ this.transportContext.hashCode()) * 1000003;
      return this.event.hashCode() ^ hash;
   }

   @Override
   public String toString() {
      return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
   }
}
