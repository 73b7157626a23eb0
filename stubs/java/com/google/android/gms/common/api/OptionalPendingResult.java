// Stand-in for Google Play services' OptionalPendingResult (play-services-base, not served here):
// a result that is at hand now (done) or not yet; get() gives it either way.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> {
    private final R result;
    private final boolean done;

    public OptionalPendingResult(R result, boolean done) {
        this.result = result;
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public R get() {
        return result;
    }
}
