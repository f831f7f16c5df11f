/*
 * Turns a field's validation definition into one combined Validator. build converts the definition
 * into a SimpleValidatorDefinition key and looks it up in a size-bounded Caffeine cache, so
 * definitions with equal keys share one Validator while it stays cached. On a miss, buildInternal
 * collects one sub-validator per configured constraint in a fixed order: non-null, length,
 * enumeration, existence in another table, then Groovy script. It delegates to the four injected
 * sub-factories, collapses the list into a single validator and, when nullable is true, wraps the
 * result.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.api.ValidatorDefinition;
import com.pelvotor.east.validate.impl.value.AndValidator;
import com.pelvotor.east.validate.impl.value.EnumValidatorFactory;
import com.pelvotor.east.validate.impl.value.LengthValidatorFactory;
import com.pelvotor.east.validate.impl.value.NonNullValidator;
import com.pelvotor.east.validate.impl.value.NullableValidator;
import com.pelvotor.east.validate.impl.value.TrueValidator;
import com.pelvotor.east.validate.impl.value.ValidatorConstants;
import com.pelvotor.east.validate.impl.value.exists.ExistsValidatorFactory;
import com.pelvotor.east.validate.impl.value.script.GroovyValidatorFactory;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.springframework.stereotype.Component;

/**
 * 校验器工厂
 */
@Component
public class ValidatorFactory {

    /**
     * 缓存
     */
    private final LoadingCache<SimpleValidatorDefinition, Validator> cache =
            Caffeine.newBuilder()
            .maximumSize(ValidatorConstants.FACTORY_CACHE_SIZE)
            .build(this::buildInternal);

    private final LengthValidatorFactory lengthValidatorFactory;

    private final EnumValidatorFactory enumValidatorFactory;

    private final ExistsValidatorFactory existsValidatorFactory;

    private final GroovyValidatorFactory groovyValidatorFactory;

    /**
     * 把 ValidatorFactory 的依赖注入进来
     *
     * @param lengthValidatorFactory    长度校验器工厂
     * @param enumValidatorFactory      枚举值校验器工厂
     * @param existsValidatorFactory    外表校验器工厂
     * @param groovyValidatorFactory    Groovy校验器工厂
     */
    @Contract(pure = true)
    public ValidatorFactory(LengthValidatorFactory lengthValidatorFactory,
                            EnumValidatorFactory enumValidatorFactory,
                            ExistsValidatorFactory existsValidatorFactory,
                            GroovyValidatorFactory groovyValidatorFactory) {
        this.lengthValidatorFactory = lengthValidatorFactory;
        this.enumValidatorFactory = enumValidatorFactory;
        this.existsValidatorFactory = existsValidatorFactory;
        this.groovyValidatorFactory = groovyValidatorFactory;
    }

    /**
     * 对字段构建校验器
     *
     * @param definition 字段定义
     * @return 校验器，可能是空的校验器
     */
    public Validator build(ValidatorDefinition definition) {
        // A new key is built on every call; on a miss Caffeine runs buildInternal, and an entry
        // evicted beyond FACTORY_CACHE_SIZE is rebuilt the next time it is requested.
        return cache.get(SimpleValidatorDefinition.of(definition));
    }

    /**
     * 对字段构建校验器
     * @param definition    校验器定义
     * @return 组合校验器
     */
    private Validator buildInternal(SimpleValidatorDefinition definition) {
        List<Validator> validators = new ArrayList<>();

        // 是否可空
        Boolean nullable = definition.getNullable();
        // Only an explicit false adds NonNullValidator; null means unspecified and adds nothing,
        // while true is handled by the wrapper at the end.
        if (nullable != null && !nullable) {
            validators.add(NonNullValidator.INSTANCE);
        }

        // 构造长度校验器
        if (definition.getLength() != null) {
            validators.add(lengthValidatorFactory.build(definition.getLength()));
        }

        // 枚举值校验
        String enumeration = StringUtils.trimToNull(definition.getEnumeration());
        // trimToNull treats blank text as absent, so an enumeration of "  " adds no validator.
        if (enumeration != null) {
            validators.add(enumValidatorFactory.build(enumeration));
        }

        // 对应字段的值要在另一个表的字段中存在
        String inTable = StringUtils.trimToNull(definition.getInTable());   // 指定表名
        String inColumn = StringUtils.trimToNull(definition.getInColumn()); // 指定字段名
        // Both the table and the column must be non-blank; if only one is given, the existence
        // check is skipped without any error.
        if (inTable != null && inColumn != null) {
            validators.add(existsValidatorFactory.build(inTable, inColumn));
        }

        // 校验脚本
        String script = StringUtils.trimToNull(definition.getScript());
        if (script != null) {
            validators.add(groovyValidatorFactory.build(script));
        }

        // 生成最终结果
        Validator validator;
        // With nothing configured the result is TrueValidator, and a single validator is used
        // directly without an AndValidator around it; for example, nullable=false with length=10
        // gives an AndValidator of two.
        if (validators.size() == 0) {
            validator = TrueValidator.INSTANCE;
        } else if (validators.size() == 1) {
            validator = validators.get(0);
        } else {
            validator = new AndValidator(validators);
        }

        // false and true are exclusive, so a definition never gets both NonNullValidator and the
        // NullableValidator wrapper.
        if (nullable != null && nullable) {
            validator = new NullableValidator(validator);
        }

        return validator;
    }
}
