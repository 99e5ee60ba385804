/* Stand-in for Google Play services' Tasks API (not served): a task that has finished, with a result or an exception. */
package com.google.android.gms.tasks;

public class Task<TResult> {
    final TResult result;
    final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }
}
