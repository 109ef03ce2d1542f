/* Stand-in for the host engine's TransportService: on the single stand-in node, only the way to its ThreadPool. */
package io.skylite.core.transport;

import io.skylite.core.threadpool.ThreadPool;

/** The node's transport layer; actions run in-process, so it only hands out the thread pool. */
public class TransportService {
    private final ThreadPool threadPool;

    public TransportService(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }
}
