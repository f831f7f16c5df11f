/*
 * Stores a boolean per string key in a Berkeley DB JE database, so cached answers can live on
 * disk. Keys are written as their UTF-8 bytes, and values go through the library's tuple binding
 * for Boolean, which is also used to read them back. Every call passes a null transaction. The
 * wrapper owns the database handle, and close releases it.
 */
package com.pelvotor.east.validate.impl.value.cache;

import com.pelvotor.east.validate.annotation.Nullable;
import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.OperationStatus;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Contract;

public class BerkeleyDb implements AutoCloseable {

    /**
     * One binding is shared by all instances for both writing and reading values, so the stored
     * format is the same everywhere.
     */
    private static EntryBinding<Boolean> binding = TupleBinding.getPrimitiveBinding(Boolean.class);

    private final Database db;

    @Contract(pure = true)
    public BerkeleyDb(Database db) {
        this.db = db;
    }

    @Nullable
    public Boolean get(String key) {
        DatabaseEntry valueEntry = new DatabaseEntry();
        // A missing key gives a status other than SUCCESS, so get returns null, which lets callers
        // tell "not stored" apart from a stored false.
        OperationStatus status = db.get(null, toEntry(key), valueEntry, null);
        if (status == OperationStatus.SUCCESS) {
            return binding.entryToObject(valueEntry);
        }
        return null;
    }

    public void put(String key, boolean value) {
        db.put(null, toEntry(key), toEntry(value));
    }

    public void remove(String key) {
        db.delete(null, toEntry(key));
    }

    @Contract("_ -> new")
    private static DatabaseEntry toEntry(String value) {
        return new DatabaseEntry(value.getBytes(StandardCharsets.UTF_8));
    }

    @Contract("_ -> new")
    private static DatabaseEntry toEntry(Boolean value) {
        DatabaseEntry valueEntry = new DatabaseEntry();
        binding.objectToEntry(value, valueEntry);
        return valueEntry;
    }

    @Override
    public void close() {
        db.close();
    }
}
