package disposable;

import functions.Action;
import internal.EmptyDisposable;
import objects.Functions;
import objects.ObjectHelper;

public abstract class Disposables {

    /**
     * Returns the shared instance rather than a new object.
     */
    public static Disposable disposed() {
        return EmptyDisposable.INSTANCE;
    }

    /**
     * Each call builds a new instance around a runnable that does nothing.
     */
    public static Disposable empty() {
        return fromRunnable(Functions.EMPTY_RUNNABLE);
    }

    /**
     * Wrap the given action into a Disposable.
     *
     * @param run the action instance
     * @return the new Disposable instance
     */
    public static Disposable fromAction(Action run) {
        // Fails fast on null instead of at dispose time.
        ObjectHelper.requireNonNull(run, "run is null");
        return new ActionConsumer(run);
    }


    public static Disposable fromRunnable(Runnable run) {
        ObjectHelper.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }

}
