package com.pelvotor.east.validate.api;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.ToString;
import lombok.Value;
import lombok.With;

/**
 * 名称：Rule.java<br>
 * 描述：校验规则，表中一个字段的规则序号和校验器
 */
@Value
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Rule {

    String id;
    String fieldName;
    /**
     * withValidator returns a copy with another validator. The id and fieldName stay as built.
     */
    @With
    Validator validator;

    /**
     * The constructor is private, so this is the only way to create a Rule.
     */
    public static Rule of(String id, String fieldName, Validator validator) {
        return new Rule(id, fieldName, validator);
    }

}
