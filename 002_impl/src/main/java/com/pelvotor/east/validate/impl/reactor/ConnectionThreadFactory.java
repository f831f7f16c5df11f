/*
 * Creates threads that, for the whole run of their task, bind a lazily opened JDBC connection for
 * one data source as a Spring transaction-synchronization resource keyed by that data source.
 * newThread wraps each task: bind registers a ConnectionHolder over a fresh OnceConnectionHandle
 * before the task runs, and the returned closeable unbinds it and closes the connection
 * afterwards. The handle opens a connection on first request and replaces it when valid reports it
 * broken. Validation is skipped when the timeout is negative, or once a driver reports isValid as
 * unsupported; this flag is shared by every thread the factory makes.
 */
package com.pelvotor.east.validate.impl.reactor;

import com.pelvotor.east.validate.annotation.Nullable;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.jetbrains.annotations.Contract;
import org.springframework.jdbc.datasource.ConnectionHandle;
import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ConnectionThreadFactory implements ThreadFactory, Supplier<String>, Thread.UncaughtExceptionHandler {

    /**
     * Incremented before use, so the first thread gets suffix 1, then 2, and so on.
     */
    private final AtomicLong counterReference = new AtomicLong();
    private final String name;
    private final DataSource dataSource;
    private final int validTimeout;
    private final boolean daemon;
    @Nullable
    private final BiConsumer<Thread, Throwable> uncaughtExceptionHandler;
    /**
     * Once true, valid accepts every connection without asking the driver; nothing sets it back to
     * false.
     */
    private boolean notValid;

    @Contract(pure = true)
    public ConnectionThreadFactory(String name, DataSource dataSource) {
        // A timeout of -1 turns validation off from the start; threads are daemons and get no
        // error callback.
        this(name, dataSource, -1, true, null);
    }

    @Contract(pure = true)
    public ConnectionThreadFactory(String name, DataSource dataSource, int validTimeout) {
        this(name, dataSource, validTimeout, true, null);
    }

    @Contract(pure = true)
    public ConnectionThreadFactory(String name, DataSource dataSource, int validTimeout, boolean daemon, @Nullable BiConsumer<Thread, Throwable> uncaughtExceptionHandler) {
        this.name = name;
        this.validTimeout = validTimeout;
        this.daemon = daemon;
        this.dataSource = dataSource;
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.notValid = validTimeout < 0;
    }


    @Override
    public final Thread newThread(Runnable runnable) {
        // Example: name "db" gives threads "db-1", "db-2" in creation order.
        final String threadName = name + '-' + counterReference.incrementAndGet();
        Thread thread = new Thread(() -> {
            // Binds before the task runs; bindResource throws if this data source is already bound
            // on the thread. A close failure after a task error is added to it as suppressed.
            try (UncheckedCloseable ignored = bind(dataSource)) {
                runnable.run();
            }
        }, threadName);
        if (daemon) {
            thread.setDaemon(true);
        }
        // The factory itself becomes the handler only when a callback exists; otherwise the thread
        // keeps its default handling.
        if (uncaughtExceptionHandler != null) {
            thread.setUncaughtExceptionHandler(this);
        }
        return thread;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // uncaughtException is public and can be reached without a callback, in which case the
        // error is dropped.
        if (uncaughtExceptionHandler == null)
            return;
        uncaughtExceptionHandler.accept(t, e);
    }

    @Override
    @Contract(pure = true)
    public final String get() {
        return name;
    }

    private UncheckedCloseable bind(DataSource dataSource) {
        OnceConnectionHandle handle = new OnceConnectionHandle();
        TransactionSynchronizationManager.bindResource(dataSource, new ConnectionHolder(handle));
        return () -> {
            try {
                // Spring's unbindResource throws IllegalStateException when nothing is bound, for
                // example if the task unbound it itself; ignoring it still lets the connection be
                // closed below.
                TransactionSynchronizationManager.unbindResource(dataSource);
            } catch (IllegalStateException e) {
                // ignore
            }
            // Closed after unbinding, so the holder is no longer visible on the thread when its
            // connection goes away.
            handle.close();
        };
    }

    class OnceConnectionHandle implements AutoCloseable, ConnectionHandle {

        @Nullable
        private Connection connection;

        /**
         * Returns the cached connection while it passes valid; a failed one is closed and replaced
         * by a new one from the data source, and an SQLException is rethrown unchecked as
         * IllegalStateException.
         */
        public Connection getConnection() {
            if (connection != null) {
                if (valid(connection))
                    return connection;
                JdbcUtils.closeConnection(connection);
            }
            try {
                connection = dataSource.getConnection();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return connection;
        }

        /**
         * Release is a no-op, so one connection serves every use on the thread until close runs
         * when the task ends.
         */
        public void releaseConnection(Connection connection) {
            // do nothing
        }

        @Override
        public void close() {
            // JdbcUtils.closeConnection ignores null and logs rather than throws close errors, so
            // this works even if no connection was ever opened.
            JdbcUtils.closeConnection(connection);
        }
    }

    /**
     * Narrows close to throw no checked exception, so the try-with-resources inside newThread
     * needs no catch.
     */
    interface UncheckedCloseable extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * The timeout is passed to isValid in seconds; example: validTimeout 5 waits up to five
     * seconds. Any other SQLException counts as invalid, so the connection gets replaced.
     */
    private boolean valid(Connection connection) {
        if (notValid) return true;
        try {
            return connection.isValid(validTimeout);
        } catch (SQLFeatureNotSupportedException e) {
            notValid = true;
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

}
