// Stand-in for the Play services class com.google.android.gms.tasks.Task.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of some work that finishes later. Listeners run on the main thread once the task has
 * succeeded or failed; a listener added after that runs too (posted to the main looper).
 */
public class Task<TResult> {
    private final Object mLock = new Object();
    private final List<Runnable> mListeners = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        addListener(() -> {
            if (mException == null) {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        addListener(() -> {
            if (mException != null) {
                listener.onFailure(mException);
            }
        });
        return this;
    }

    private void addListener(Runnable listener) {
        synchronized (mLock) {
            if (!mComplete) {
                mListeners.add(listener);
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(listener);
    }

    void setResult(TResult result) {
        synchronized (mLock) {
            mResult = result;
            mComplete = true;
        }
        notifyListeners();
    }

    void setException(Exception exception) {
        synchronized (mLock) {
            mException = exception;
            mComplete = true;
        }
        notifyListeners();
    }

    private void notifyListeners() {
        List<Runnable> listeners;
        synchronized (mLock) {
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (Runnable listener : listeners) {
            new Handler(Looper.getMainLooper()).post(listener);
        }
    }
}
