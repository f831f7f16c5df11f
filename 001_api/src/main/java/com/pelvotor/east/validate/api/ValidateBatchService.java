/*
 * Declares asynchronous batch validation: each call returns a future ValidateResult, and failing
 * records are passed to the error consumer. Sources come either as a list of string pairs or as a
 * reactive stream of pairs. In the stream form, each pair holds a name and a Flux of record maps.
 */
package com.pelvotor.east.validate.api;

import com.pelvotor.east.validate.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.concurrent.ListenableFuture;

import reactor.core.publisher.Flux;

/**
 * 名称：ValidateBatchService.java<br>
 * 描述：批量校验服务，

 */
public interface ValidateBatchService {

    /**
     * partitionId may be null, and because options is varargs a caller may pass none.
     */
    ListenableFuture<ValidateResult> validate(final String batchId, @Nullable final String partitionId,
                                              final List<Pair<String, String>> sources,
                                              final Consumer<ValidateError> errConsumer, Option... options);

    ListenableFuture<ValidateResult> validate(final String batchId, @Nullable final String partitionId,
                                              final Flux<Pair<String, Flux<Map<String, Object>>>> sources,
                                              final Consumer<ValidateError> errConsumer, Option... options);

    /**
     * Flags accepted by the options varargs of both validate methods, naming statistics such as
     * counts, cache stats and validator timing.
     */
    enum Option {

        /**
         * 获取记录数
         */
        FETCHED_COUNT,

        /**
         * 校验记录数
         */
        VALIDATED_COUNT,

        /**
         * 出错记录数
         */
        ERROR_COUNT,

        /**
         * 缓存统计
         */
        CACHE_STATS,

        /**
         * 校验器执行统计
         */
        TIMED_VALIDATOR;

    }

}
