// Stand-in for the Smack fork's org.jivesoftware.smack.StaticPasswordFuture (not in Smack 3.2.1): a
// password handed to AndroidXMPPConnection.login as an already completed Future.
package org.jivesoftware.smack;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class StaticPasswordFuture implements Future<String> {

    private final String password;

    public StaticPasswordFuture(String password) {
        this.password = password;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Already complete, so there is nothing to cancel.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public String get() {
        return password;
    }

    @Override
    public String get(long timeout, TimeUnit unit) {
        return password;
    }
}
