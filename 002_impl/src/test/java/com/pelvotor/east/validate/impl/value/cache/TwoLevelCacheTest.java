/*
 * Checks that TwoLevelCache moves an entry from its weight-limited memory level into a Berkeley DB
 * database. The entry is then served from disk without calling the loader again.
 */
package com.pelvotor.east.validate.impl.value.cache;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class TwoLevelCacheTest {

    @Test
    void entryEvictedFromMemoryIsReadBackFromDiskWithoutTheLoader(@TempDir Path dir) throws InterruptedException {
        try (BerkeleyDbManager manager = new BerkeleyDbManager(dir)) {
            BerkeleyDb db = manager.getDatabase("cache");
            // Each one-letter key weighs 2, so only one of them fits in memory.
            try (TwoLevelCache cache = new TwoLevelCache(2, true, db)) {
                assertThat(cache.get("a", key -> false)).isFalse();
                assertThat(cache.get("b", key -> true)).isTrue();

                String evicted = null;
                // Eviction to disk happens in the background. The loop polls the database up to
                // 100 times, 50 ms apart, for whichever key was written out.
                for (int i = 0; i < 100 && evicted == null; i++) {
                    Thread.sleep(50);
                    evicted = db.get("a") != null ? "a" : db.get("b") != null ? "b" : null;
                }
                assertThat(evicted).isNotNull();
                // The loader now throws, so the answer must come from disk: true for "b" and false
                // for "a", as first loaded.
                assertThat(cache.get(evicted, key -> {
                    throw new AssertionError("loader called for " + key);
                })).isEqualTo(evicted.equals("b"));
            }
        }
    }
}
