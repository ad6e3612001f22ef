/*
 * Holds a lock-guarded set of Disposables that are all disposed together when the container is
 * disposed. Each method first reads the volatile disposed flag without locking, then checks it
 * again inside synchronized(this) before it touches the list. dispose sets the flag and detaches
 * the list under the lock, and disposes the members after the lock is released. Once disposed, the
 * container stays disposed: add disposes whatever it is given, contains returns false and size
 * returns 0.
 */
package disposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import internal.DisposableState;
import java.util.ArrayList;
import java.util.List;
import io.reactivex.internal.functions.ObjectHelper;
import util.DisposableList;
import io.reactivex.internal.util.ExceptionHelper;

public final class CompositeDisposable implements Disposable, DisposableState {
    /**
     * Volatile so that the unlocked fast-path checks see a dispose made on another thread; it goes
     * from false to true only, inside the lock.
     */
    public volatile boolean disposed;
    /**
     * Created on the first successful add and set back to null by dispose.
     */
    public DisposableList disposables;

    @Override
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposable is null");
        if (!disposed) {
            synchronized (this) {
                // Checked again under the lock because dispose may have run between the unlocked
                // check and acquiring the monitor.
                if (!disposed) {
                    DisposableList ds = disposables;
                    if (ds == null) {
                        ds = new DisposableList();
                        disposables = ds;
                    }
                    ds.add(disposable);
                    return true;
                }
            }
        }
        // Reached only when the container is already disposed, so a late add does not leave its
        // argument undisposed.
        disposable.dispose();
        return false;
    }

    @Override
    public boolean remove(Disposable disposable) {
        // contains returns false once the container is disposed, so removing from a disposed
        // container neither removes nor disposes the argument.
        if (contains(disposable)) {
            synchronized (this) {
                if (disposables != null) {
                    disposables.remove(disposable);
                }
            }
            // The removed item is disposed outside the lock, after it has left the list.
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean contains(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposables is null");

        if (disposed) {
            return false;
        }

        synchronized (this) {
            if (disposed) {
                return false;
            }

            DisposableList currentSet = disposables;
            if (currentSet != null && currentSet.contains(disposable)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Disposes every Disposable in the set and collects non-fatal failures, so one failing item
     * does not stop the rest from being disposed.
     */
    public void disposeAll(DisposableList set) {
        if (set == null) return;

        // Works on an array copy, so the loop does not iterate the list object itself.
        Object[] array = set.toArray();
        List<Throwable> errors = null;

        for (Object o : array) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    // Fatal errors are rethrown at once and stop the loop; other throwables are
                    // collected.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }

            }
        }

        if (errors != null) {
            // With one failure, that throwable goes out through wrapOrThrow; with two or more, all
            // of them are wrapped in a single CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        DisposableList set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag is set and the list is detached in one locked step, so only one caller ever
            // receives the list to dispose.
            disposed = true;
            set = disposables;
            disposables = null;
        }

        // Member disposal runs outside the lock, so a dispose call that reenters this container
        // cannot deadlock on its monitor.
        disposeAll(set);
    }

    public int size() {
        if (disposed) {
            return 0;
        }
        synchronized (this) {
            if (disposed) {
                return 0;
            }
            DisposableList currentSet = disposables;
            return (currentSet != null ? currentSet.size() : 0);
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
