// Stand-in for Google Play services' PendingResult: the stand-in's work is done when the result is
// made, so a callback gets it at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
