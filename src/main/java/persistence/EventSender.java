/*
 * Declares sending an event by id with a delivery callback, flushing, and transaction access.
 */
package persistence;

import delivery.Delivery.DeliveryCallback;
import delivery.TransactionHelper;

public interface EventSender {
   void flush();

   void sendEvent(long id, DeliveryCallback callback, String name);

   TransactionHelper getTransactionHelper();
}
