/*
 * Contract for one recording job that callers start with a Context and Intent, stop, and poll.
 */
package com.renveren.ublox;

import android.content.Context;
import android.content.Intent;

/**
 * Runs a single recording task.
 */
public abstract class RecordingTask {
    abstract public void start(Context context, Intent intent);
    abstract public void stop(Context context);
    abstract public boolean isActive();
}
