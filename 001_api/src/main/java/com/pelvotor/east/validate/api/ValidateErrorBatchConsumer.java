/*
 * Lets an error sink receive validation errors as lists instead of one at a time.
 */
package com.pelvotor.east.validate.api;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * 名称：ValidateErrorBatchConsumer.java<br>
 * 描述：

 */
public interface ValidateErrorBatchConsumer extends Consumer<ValidateError> {

    int DEFAULT_CHUNK_SIZE = 10000;

    default int getChunkSize() {
        return DEFAULT_CHUNK_SIZE;
    }

    @Override
    default void accept(final ValidateError validateError) {
        // A single error is wrapped in an immutable one-element list, so implementations need only
        // the list method.
        accept(Collections.singletonList(validateError));
    }

    void accept(List<ValidateError> errors);

}
