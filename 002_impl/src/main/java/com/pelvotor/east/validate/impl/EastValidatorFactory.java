/*
 * Builds one combined Validator from an EAST validator definition. Up to five checks are collected
 * in a fixed order: non-null, fixed length, enumeration, existence in another entity's field, and
 * a Groovy script. The result is TrueValidator when there are none, the single validator when
 * there is one, and an AndValidator otherwise. When nullable is TRUE, that result is wrapped in a
 * NullableValidator. The four sub-factories are injected through the constructor and shared by
 * every build.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.data.qc.api.Validator;
import com.pelvotor.data.qc.impl.value.AbstractValidatorFactory;
import com.pelvotor.data.qc.impl.value.AndValidator;
import com.pelvotor.data.qc.impl.value.EnumValidatorFactory;
import com.pelvotor.data.qc.impl.value.FixedLengthValidatorFactory;
import com.pelvotor.data.qc.impl.value.NonNullValidator;
import com.pelvotor.data.qc.impl.value.NullableValidator;
import com.pelvotor.data.qc.impl.value.TrueValidator;
import com.pelvotor.data.qc.impl.value.exists.ExistsValidatorFactory;
import com.pelvotor.data.qc.impl.value.script.GroovyValidatorFactory;
import com.pelvotor.east.validate.api.EastValidatorDefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;

@Deprecated
public class EastValidatorFactory extends AbstractValidatorFactory<SimpleEastValidatorDefinition, Validator> {
  private final FixedLengthValidatorFactory lengthValidatorFactory;
  private final EnumValidatorFactory enumValidatorFactory;
  private final ExistsValidatorFactory existsValidatorFactory;
  private final GroovyValidatorFactory groovyValidatorFactory;

  @Contract(pure = true)
  public EastValidatorFactory(
    FixedLengthValidatorFactory lengthValidatorFactory,
    EnumValidatorFactory enumValidatorFactory,
    ExistsValidatorFactory existsValidatorFactory,
    GroovyValidatorFactory groovyValidatorFactory
  ) {
    this.lengthValidatorFactory = lengthValidatorFactory;
    this.enumValidatorFactory = enumValidatorFactory;
    this.existsValidatorFactory = existsValidatorFactory;
    this.groovyValidatorFactory = groovyValidatorFactory;
  }

  /**
   * Normalises any definition into a SimpleEastValidatorDefinition before building.
   */
  public Validator build(EastValidatorDefinition definition) {
    // The cast to Object makes overload resolution pick the inherited build(Object) rather than
    // this method, which would otherwise call itself again because the argument is also an
    // EastValidatorDefinition.
    return build((Object) SimpleEastValidatorDefinition.of(definition));
  }

  @Override
  protected Validator buildInternal(SimpleEastValidatorDefinition definition) {
    List<Validator> validators = new ArrayList<>();

    // 添加非空校验（至多1个）
    Boolean nullable = definition.getNullable();
    // Nullable is tri-state: FALSE adds a non-null check, TRUE wraps the result later, and null
    // does neither.
    if (nullable != null && !nullable) {
      validators.add(NonNullValidator.INSTANCE);
    }
    // 添加长度校验（至多1个）
    if (definition.getLength() != null) {
      validators.add(lengthValidatorFactory.build(definition.getLength()));
    }
    // 添加枚举校验（至多1个）
    String enumeration = StringUtils.trimToNull(definition.getEnumeration());
    if (enumeration != null) {
      validators.add(enumValidatorFactory.build(enumeration));
    }
    // 添加依赖校验（至多1个）
    String inEntity = StringUtils.trimToNull(definition.getInEntity());
    String inField = StringUtils.trimToNull(definition.getInField());
    // The existence check needs both the entity and the field; if either one is missing or blank,
    // no check is added.
    if (inEntity != null && inField != null) {
      validators.add(existsValidatorFactory.build(inEntity, inField));
    }
    // 添加表达式校验（至多1个）
    String script = StringUtils.trimToNull(definition.getScript());
    if (script != null) {
      validators.add(groovyValidatorFactory.build(script));
    }

    // 依据子校验器数量构造最终校验器
    Validator result;
    // For example, a length plus an enumeration gives an AndValidator of two, while nullable FALSE
    // alone gives NonNullValidator itself.
    if (validators.size() == 0) {
      // 无校验规则通过
      result = TrueValidator.INSTANCE;
    } else if (validators.size() == 1) {
      // 取唯一的校验器
      result = validators.get(0);
    } else {
      // 各校验规则需全部通过
      result = new AndValidator(validators);
    }

    // 是否允许为空的特殊处理
    if (nullable != null && nullable) {
      // This wrap is applied after combining, so with nullable TRUE the combined checks sit inside
      // NullableValidator. TRUE also never adds NonNullValidator, so the two never conflict.
      result = new NullableValidator(result);
    }

    return result;
  }
}
