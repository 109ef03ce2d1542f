/* Stand-in for the host engine's ThreadPool: a scaling "generic" pool, a scheduler and the node's ThreadContext. */
package io.skylite.core.threadpool;

import io.skylite.common.unit.TimeValue;
import io.skylite.common.util.concurrent.SkyliteRejectedExecutionException;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.settings.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The node's threads. The generic pool grows on demand (work blocking on other generic work never deadlocks); each
 * task runs under the thread context of the code that submitted it. Scheduled tasks are handed to the named pool.
 */
public class ThreadPool {
    private final ThreadContext threadContext = new ThreadContext();
    private final ContextExecutor generic;
    private final ScheduledThreadPoolExecutor scheduler;
    private final List<Runnable> periodic = new CopyOnWriteArrayList<>();

    public ThreadPool(Settings settings) {
        String node = settings.get("node.name", "node-1");
        this.generic = new ContextExecutor(threadFactory(node, "generic"));
        this.scheduler = new ScheduledThreadPoolExecutor(1, threadFactory(node, "scheduler"));
    }

    public ThreadContext getThreadContext() {
        return threadContext;
    }

    public ExecutorService generic() {
        return generic;
    }

    /** The pool named {@code name}; the stand-in runs every pool's work on the generic pool. */
    public ExecutorService executor(String name) {
        return generic;
    }

    /** Runs {@code command} once after {@code delay} on the named pool, under the current thread context. */
    public ScheduledFuture<?> schedule(Runnable command, TimeValue delay, String executor) {
        Runnable task = threadContext.preserveContext(command);
        return scheduler.schedule(() -> executor(executor).execute(task), Math.max(0, delay.nanos()), TimeUnit.NANOSECONDS);
    }

    /** Runs {@code command} every {@code interval} on the named pool, with an empty thread context. */
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, TimeValue interval, String executor) {
        Runnable run = () -> {
            try (ThreadContext.StoredContext ignored = threadContext.stashContext()) {
                command.run();
            }
        };
        periodic.add(run);
        return scheduler.scheduleWithFixedDelay(() -> {
            try {
                executor(executor).execute(run);
            } catch (RuntimeException e) {
                // rejected (e.g. shutting down): skip this run, keep the schedule
            }
        }, interval.nanos(), interval.nanos(), TimeUnit.NANOSECONDS);
    }

    /** Test hook: runs every fixed-delay command once now, on the calling thread. */
    public void runPeriodicNow() {
        periodic.forEach(Runnable::run);
    }

    /** Stops the scheduler and the pools; running work is interrupted. */
    public void shutdown() {
        scheduler.shutdownNow();
        generic.shutdownNow();
    }

    private static ThreadFactory threadFactory(String node, String pool) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, "skylite[" + node + "][" + pool + "][T#" + n.incrementAndGet() + "]");
            t.setDaemon(true);
            return t;
        };
    }

    /** A scaling pool whose tasks carry the submitter's thread context. */
    private final class ContextExecutor extends ThreadPoolExecutor {
        ContextExecutor(ThreadFactory factory) {
            super(4, 512, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), factory);
        }

        @Override
        public void execute(Runnable command) {
            try {
                super.execute(threadContext.preserveContext(command));
            } catch (RejectedExecutionException e) {
                throw new SkyliteRejectedExecutionException("rejected execution on the generic pool: " + e.getMessage());
            }
        }
    }
}
