// Stand-in for Huawei HMF's Task (com.huawei.hmf:tasks, Huawei's repository only): the pending result of an asynchronous call; listeners run on the main thread.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one result or error, whichever comes first; complete posts the matching listeners to the
 * main looper, and listeners added later are posted at once. Unlike HMF's Task, it has no
 * getResult, isSuccessful or completion listener.
 */
public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (complete) {
            if (exception == null) {
                postSuccess(listener, result);
            }
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (complete) {
            if (exception != null) {
                postFailure(listener, exception);
            }
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    synchronized void complete(TResult value, Exception error) {
        if (complete) {
            return;
        }
        complete = true;
        result = value;
        exception = error;
        if (error == null) {
            for (OnSuccessListener<TResult> listener : successListeners) {
                postSuccess(listener, value);
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                postFailure(listener, error);
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }

    private void postSuccess(final OnSuccessListener<TResult> listener, final TResult value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    private void postFailure(final OnFailureListener listener, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(error);
            }
        });
    }
}
