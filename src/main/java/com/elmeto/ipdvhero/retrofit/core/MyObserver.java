package com.elmeto.ipdvhero.retrofit.core;

import rx.Subscriber;

/**
 * Subscriber for HttpPackaging's requests: every error reaches onError(ApiException), already
 * mapped by ExceptionEngine when it was not yet.
 */
public abstract class MyObserver<T> extends Subscriber<T> {

    @Override
    public final void onError(Throwable e) {
        onError(e instanceof ApiException ? (ApiException) e : ExceptionEngine.handleException(e));
    }

    protected abstract void onError(ApiException e);
}
