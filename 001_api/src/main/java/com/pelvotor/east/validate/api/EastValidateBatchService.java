/*
 * Declares batch validation of an entity, optionally within a group, that returns a
 * ListenableFuture of the ValidateResult and hands each ValidateError to the caller's consumer.
 * Inputs come in two forms: a list of string pairs, or a Flux of pairs that each hold a string and
 * their own Flux of records.
 */
package com.pelvotor.east.validate.api;

import com.pelvotor.data.qc.annotation.Nullable;
import com.pelvotor.data.qc.api.Record;
import com.pelvotor.data.qc.api.ValidateBatchService;
import com.pelvotor.data.qc.api.ValidateError;
import com.pelvotor.data.qc.api.ValidateResult;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.concurrent.ListenableFuture;

import reactor.core.publisher.Flux;

/**
 * East批量校验服务。
 */
public interface EastValidateBatchService {
    /**
     * The options are varargs, so callers may pass none; group may be null.
     */
    ListenableFuture<ValidateResult> validate(String entity, @Nullable String group, List<Pair<String, String>> files, Consumer<ValidateError> consumer, ValidateBatchService.Option... options);
    ListenableFuture<ValidateResult> validate(String entity, @Nullable String group, Flux<Pair<String, Flux<Record>>> records, Consumer<ValidateError> consumer, ValidateBatchService.Option... options);
    /**
     * Takes the same inputs as validate, plus a name argument that comes before the files.
     */
    ListenableFuture<ValidateResult> validateFile(String entity, @Nullable String group, String name, List<Pair<String, String>> files, Consumer<ValidateError> consumer, ValidateBatchService.Option... options);
    ListenableFuture<ValidateResult> validateFile(String entity, @Nullable String group, String name, Flux<Pair<String, Flux<Record>>> records, Consumer<ValidateError> consumer, ValidateBatchService.Option... options);
}
