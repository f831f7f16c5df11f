package com.pelvotor.east.validate.impl.value.cache;

import com.pelvotor.east.validate.annotation.Nullable;

/**
 * Allow cache in global.
 */
public interface Cached {

    /**
     * Equal keys share a cache; null asks for a private one.
     */
    @Nullable
    Object getCacheKey();

}
