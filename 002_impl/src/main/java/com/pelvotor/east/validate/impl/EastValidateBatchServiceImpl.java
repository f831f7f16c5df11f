/*
 * Runs EAST batch validation through the generic batch service using the injected RuleSets. Each
 * entry point takes either a list of entity/SQL pairs, which convertToFlux turns into record
 * streams, or a ready stream of entity records. The plain variant puts the reporting date and
 * corporation into the context. The file variant also adds the organisation and the file-specific
 * extra condition. Both set the entity priority and cached entity fields from the constants.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.data.qc.annotation.Nullable;
import com.pelvotor.data.qc.api.Record;
import com.pelvotor.data.qc.api.RuleSets;
import com.pelvotor.data.qc.api.ValidateBatchContext;
import com.pelvotor.data.qc.api.ValidateBatchService;
import com.pelvotor.data.qc.api.ValidateError;
import com.pelvotor.data.qc.api.ValidateResult;
import com.pelvotor.data.qc.impl.ValidateDataHelper;
import com.pelvotor.data.qc.impl.jdbc.NamedSql;
import com.pelvotor.east.validate.api.EastValidateBatchService;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Contract;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;

import reactor.core.publisher.Flux;

@Component
public class EastValidateBatchServiceImpl implements EastValidateBatchService {

    private final RuleSets ruleSets;
    private final ValidateBatchService validateBatchService;
    private final ValidateDataHelper dataHelper;

    @Contract(pure = true)
    public EastValidateBatchServiceImpl(RuleSets ruleSets,
                                        ValidateBatchService validateBatchService,
                                        ValidateDataHelper dataHelper) {
        this.ruleSets = ruleSets;
        this.validateBatchService = validateBatchService;
        this.dataHelper = dataHelper;
    }

    public ListenableFuture<ValidateResult> validate(String cjrqDate, @Nullable String corpId,
                                                     List<Pair<String, String>> entitySqlList, Consumer<ValidateError> consumer,
                                                     ValidateBatchService.Option... options) {
        // Passing null for orgId keeps the organisation key out of the query parameters.
        Flux<Pair<String, Flux<Record>>> flux = convertToFlux(cjrqDate, corpId, null, entitySqlList);
        return validate(cjrqDate, corpId, flux, consumer, options);
    }

    public ListenableFuture<ValidateResult> validate(String cjrqDate, @Nullable String corpId,
                                                     Flux<Pair<String, Flux<Record>>> entityFlux, Consumer<ValidateError> consumer,
                                                     ValidateBatchService.Option... options) {
        // Options are handed to the builder unchanged. corpId goes into the context even when
        // null, unlike the query parameters, which omit it.
        ValidateBatchContext context = validateBatchService.createContextBuilder(ruleSets, options)
                .context(EastValidatorConstants.CONTEXT_CJRQ_DATE, cjrqDate)
                .context(EastValidatorConstants.CONTEXT_CORP_ID, corpId)
                .entityPriority(EastValidatorConstants.ENTITY_PRIORITY)
                .cachedEntityFields(EastValidatorConstants.CACHED_ENTITY_FIELDS)
                .build();

        // The returned future completes when the batch ends, and individual errors go to the
        // consumer as they are found.
        return validateBatchService.validate(context, entityFlux, consumer);
    }

    public ListenableFuture<ValidateResult> validateFile(String cjrqDate, @Nullable String corpId, String orgId,
                                                         List<Pair<String, String>> entitySqlList, Consumer<ValidateError> consumer,
                                                         ValidateBatchService.Option... options) {
        // Here orgId is passed through, so the queries can bind it.
        Flux<Pair<String, Flux<Record>>> flux = convertToFlux(cjrqDate, corpId, orgId, entitySqlList);
        return validateFile(cjrqDate, corpId, orgId, flux, consumer, options);
    }

    public ListenableFuture<ValidateResult> validateFile(String cjrqDate, @Nullable String corpId, String orgId,
                                                         Flux<Pair<String, Flux<Record>>> entityFlux, Consumer<ValidateError> consumer,
                                                         ValidateBatchService.Option... options) {
        // Differs from validate only by the organisation entry and the extra-condition entry set
        // to the file condition.
        ValidateBatchContext context = validateBatchService.createContextBuilder(ruleSets, options)
                .context(EastValidatorConstants.CONTEXT_CJRQ_DATE, cjrqDate)
                .context(EastValidatorConstants.CONTEXT_CORP_ID, corpId)
                .context(EastValidatorConstants.CONTEXT_ORG_ID, orgId)
                .context(EastValidatorConstants.EAST_EXTRA_CONDITION, EastValidatorConstants.CONDITION_FOR_FILE)
                .entityPriority(EastValidatorConstants.ENTITY_PRIORITY)
                .cachedEntityFields(EastValidatorConstants.CACHED_ENTITY_FIELDS)
                .build();

        return validateBatchService.validate(context, entityFlux, consumer);
    }

    public Flux<Pair<String, Flux<Record>>> convertToFlux(
            String cjrqDate, @Nullable String corpId, @Nullable String orgId,
            List<Pair<String, String>> entitySqlList) {
        // ImmutableMap.Builder rejects null values, so the optional ids are added only when
        // present. A null cjrqDate throws at put.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(EastValidatorConstants.CONTEXT_CJRQ_DATE, cjrqDate);
        if (corpId != null) {
            builder.put(EastValidatorConstants.CONTEXT_CORP_ID, corpId);
        }
        if (orgId != null) {
            builder.put(EastValidatorConstants.CONTEXT_ORG_ID, orgId);
        }
        Map<String, String> params = builder.build();

        // Each pair's key and value are passed as the first two arguments of NamedSql.of, and
        // every query shares the same params map. Flux.fromIterable reads the list only when the
        // stream is subscribed.
        Flux<NamedSql> namedSqls = Flux.fromIterable(entitySqlList)
                .map(pair -> NamedSql.of(pair.getKey(), pair.getValue(), params));

        return dataHelper.convert(namedSqls);
    }

}
