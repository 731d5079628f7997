/*
 * Wraps five kinds of RxJava source (Single, Flowable, Maybe, Observable, Completable) in one
 * threading pattern and tracks each subscription in one shared container. Callers use the
 * overloaded call methods to start work. They use clear to cancel whatever is still running; the
 * object stays usable afterwards.
 */
package com.almevo.utils;

import hu.akarnokd.rxjava2.consumers.CompletableConsumers;
import hu.akarnokd.rxjava2.consumers.FlowableConsumers;
import hu.akarnokd.rxjava2.consumers.MaybeConsumers;
import hu.akarnokd.rxjava2.consumers.ObservableConsumers;
import hu.akarnokd.rxjava2.consumers.SingleConsumers;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs each source on the io scheduler and delivers callbacks on the Android main thread, so
 * handlers may touch views. Every subscription is added to disposables and removes itself once it
 * terminates.
 */
public class RxIoHelper {
    /**
     * Shared by every call overload and emptied by clear. Because each subscription removes itself
     * on termination, it holds only work still in flight, not finished calls.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Exactly one of onSuccess or onError runs, once.
     */
    public <T> void call(Single<T> single, Consumer<? super T> onSuccess, Consumer<? super Throwable> onError)
    {
        // subscribeOn moves the upstream work; observeOn placed after it moves only the callbacks.
        SingleConsumers.subscribeAutoDispose(
                single
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                disposables,
                onSuccess,
                onError);
    }

    /**
     * On a Flowable, observeOn requests items from upstream in bounded batches, so a fast source
     * is held back rather than flooding the main thread. onComplete also runs on the main thread.
     */
    public <T> void call(Flowable<T> flowable,Consumer<? super T> onNext,Consumer<? super Throwable> onError,Action onComplete)
    {
        FlowableConsumers.subscribeAutoDispose(
                flowable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                disposables,
                onNext,
                onError,
                onComplete);
    }

    /**
     * No completion handler is passed, so a Maybe that finishes empty reaches neither callback; it
     * only drops out of disposables.
     */
    public <T> void call(Maybe<T> maybe,Consumer<? super T> onNext,Consumer<? super Throwable> onError)
    {
        MaybeConsumers.subscribeAutoDispose(
                maybe
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                disposables,
                onNext,
                onError);
    }

    /**
     * Completion of the Observable is likewise silent here: no handler runs, the subscription is
     * just removed.
     */
    public <T> void call(Observable<T> observable,Consumer<? super T> onNext,Consumer<? super Throwable> onError)
    {
        ObservableConsumers.subscribeAutoDispose(
                observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                disposables,
                onNext,
                onError);
    }

    /**
     * A Completable emits no items, so onComplete takes the role of the success callback.
     */
    public void call(Completable completable,Action onComplete,Consumer<? super Throwable> onError)
    {
        CompletableConsumers.subscribeAutoDispose(
                completable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                disposables,
                onComplete,
                onError);
    }

    /**
     * Cancels all pending calls. Unlike dispose, clear leaves the container usable for later
     * calls.
     */
    public void clear()
    {
        // Disposes each tracked subscription, so their callbacks no longer run.
        disposables.clear();
    }
}
