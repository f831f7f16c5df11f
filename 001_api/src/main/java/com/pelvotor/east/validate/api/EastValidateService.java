/*
 * Declares validation of one field of a single record, returning a list of Rule objects directly.
 */
package com.pelvotor.east.validate.api;

import com.pelvotor.data.qc.annotation.Nullable;
import com.pelvotor.data.qc.api.Record;
import com.pelvotor.data.qc.api.Rule;

import java.util.List;

/**
 * East实时校验服务。
 */
public interface EastValidateService {
    /**
     * Only entity and group may be null here.
     */
    List<Rule> validate(String id, @Nullable String entity, @Nullable String group, String field, Record record);
}
