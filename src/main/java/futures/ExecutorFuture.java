/*
 * A Future that also accepts a listener Runnable paired with an Executor.
 */
package futures;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ExecutorFuture<V> extends Future<V> {
    void addListener(Runnable r, Executor e);
}
