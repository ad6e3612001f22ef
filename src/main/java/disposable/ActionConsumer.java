/*
 * Runs an Action handed to accept and rethrows anything it throws through
 * ExceptionHelper.wrapOrThrow; the constructor passes its own Action to the Consumer superclass.
 */
package disposable;

import functions.Action;
import util.ExceptionHelper;

public final class ActionConsumer extends Consumer {
    public ActionConsumer(Action action) {
        super(action);
    }

    @Override
    public void accept(Object value) {
        runAction((Action) value);
    }

    public void runAction(Action value) {
        try {
            value.run();
        } catch (Throwable e) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }
}
