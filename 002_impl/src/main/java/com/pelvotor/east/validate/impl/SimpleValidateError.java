/*
 * Immutable record of one failed rule check: the batch, partition and table it happened in, the
 * rule that failed, and the record that failed it. Lombok generates the getters, equals, hashCode
 * and toString, and instances are created only through of.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.api.ValidateError;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.ToString;
import lombok.Value;

@Value
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
final class SimpleValidateError implements ValidateError {

    String batchId;
    String partitionId;
    String table;
    Rule rule;
    Map<String, Object> record;

    public static SimpleValidateError of(String batchId, String partitionId, String table, Rule rule,
                                         Map<String, Object> record) {
        return new SimpleValidateError(batchId, partitionId, table, rule, record);
    }

}
