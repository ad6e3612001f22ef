package util;

import java.util.ArrayList;

import io.reactivex.disposables.Disposable;

/**
 * The disposables a CompositeDisposable holds.
 */
public class DisposableList extends ArrayList<Disposable> {
}
