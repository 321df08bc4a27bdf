package com.cymezo.ciweicuoti.http

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Threads for network requests, made as needed and reused while idle.
 */
val cacheExecutor: Executor = Executors.newCachedThreadPool()

/**
 * Runs the request on executor and hands its result, error and completion to the main thread,
 * where the callbacks may touch views and set LiveData values.
 */
fun <T : Any> Observable<T>.subscribeOnNextConsumerAndErrorAndComplete(
    executor: Executor,
    onNext: Consumer<in T>,
    onError: Consumer<in Throwable>,
    onComplete: Action
): Disposable = subscribeOn(Schedulers.from(executor))
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(onNext, onError, onComplete)
