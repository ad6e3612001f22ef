/*
 * A set-like holder of RxJava Disposables with boolean add, remove and contains.
 */
package internal;

import io.reactivex.disposables.Disposable;

/**
 * A container of disposables.
 */
public interface DisposableState {

    boolean add(Disposable disposable);

    boolean remove(Disposable disposable);

    boolean contains(Disposable disposable);
}
