/*
 * Opens a Berkeley DB JE environment in a directory and hands out named databases in it, each
 * wrapped as a BerkeleyDb. All databases share one configuration that allows creation, is not
 * transactional and is temporary, so their contents are not kept for a later environment.
 * CacheManager closes the databases it got from here before it closes this manager.
 */
package com.pelvotor.east.validate.impl.value.cache;

import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BerkeleyDbManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BerkeleyDbManager.class);

    private final Environment environment;

    private final DatabaseConfig databaseConfig;

    public BerkeleyDbManager(Path directory) {
        try {
            // createDirectories also succeeds when the directory already exists; an I/O failure is
            // rethrown as IllegalArgumentException, so the caller sees it as a bad path.
            directory = Files.createDirectories(directory);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        EnvironmentConfig config = new EnvironmentConfig()
                .setAllowCreate(true)
                .setTransactional(false);
        environment = new Environment(directory.toFile(), config);

        databaseConfig = new DatabaseConfig()
                .setAllowCreate(true)
                .setTransactional(false)
                .setTemporary(true);
    }

    public BerkeleyDb getDatabase(String name) {
        return new BerkeleyDb(environment.openDatabase(null, name, databaseConfig));
    }

    @Override
    public void close() {
        try {
            environment.close();
        } catch (DatabaseException e) {
            // A failure while closing is only logged, so close never throws a DatabaseException.
            log.warn("Close environment error", e);
        }
    }

}
