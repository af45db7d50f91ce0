// Stand-in for Play services' tasks Continuation: work to do with a finished Task.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {

    TContinuationResult then(Task<TResult> task) throws Exception;
}
