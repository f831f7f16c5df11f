/*
 * Base class for every script parsed by SHELL. Scripts reach the current context, record and value
 * as $context, $record and $value through the getters, and can call isEmpty, isNotEmpty, length
 * and exists by name. The caller sets the fields before run() and calls close() afterwards to drop
 * them again.
 */
package com.pelvotor.east.validate.impl.value.script;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.ValidatorConstants;
import com.pelvotor.east.validate.impl.value.exists.ExistsValidatorFactory;
import com.pelvotor.east.validate.impl.value.wrapper.ValidatorWrapper;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.codehaus.groovy.control.CompilerConfiguration;

public abstract class RootScript extends Script implements AutoCloseable {
    static final GroovyShell SHELL;

    private static final Binding EMPTY_BINDING = new Binding(Collections.EMPTY_MAP);

    static {
        var configuration = new CompilerConfiguration();
        configuration.setScriptBaseClass(RootScript.class.getName());
        // Setting the base class makes parse return a RootScript subclass, which is what lets
        // GroovyValidator cast it.
        SHELL = new GroovyShell(EMPTY_BINDING, configuration);
    }

    private ExistsValidatorFactory $existsValidatorFactory;

    private ValidateContext $context;

    /**
     * Starts empty so that exists() called before set$record passes an empty map rather than null.
     */
    private Map<String, ?> $record = Collections.emptyMap();

    @Nullable
    private Object $value;

    public void set$existsValidatorFactory(ExistsValidatorFactory $existsValidatorFactory) {
        this.$existsValidatorFactory = Objects.requireNonNull($existsValidatorFactory);
    }

    public ValidateContext get$context() {
        return $context;
    }

    public void set$context(ValidateContext $context) {
        this.$context = Objects.requireNonNull($context);
    }

    public Map<String, ?> get$record() {
        return $record;
    }

    void set$record(Map<String, ?> record) {
        // Scripts see a read-only view of the caller's map here, while the binding below gets its
        // own copy. Variables a script assigns therefore never reach the caller's record.
        this.$record = Collections.unmodifiableMap(record);
        // A new binding over a copy lets the script refer to record columns directly by name, and
        // assign variables it did not declare.
        setBinding(new Binding(new HashMap<>(record)));
    }

    @Nullable
    public Object get$value() {
        return $value;
    }

    void set$value(@Nullable Object value) {
        this.$value = value;
    }

    @Override
    public void close() {
        // Clears the record and value and restores the shared empty binding, so an idle instance
        // holds nothing from its last call.
        $record = Collections.emptyMap();
        $value = null;
        setBinding(EMPTY_BINDING);
    }

    public boolean isEmpty(@Nullable Object value) {
        // Only null and the empty string count as empty. A blank " " or an empty collection counts
        // as not empty.
        return value == null || "".equals(value);
    }

    public boolean isNotEmpty(@Nullable Object value) {
        return !isEmpty(value);
    }

    public int length(@Nullable String value) {
        return value == null ? 0 : value.length();
    }

    /**
     * Builds the column check from the factory. If the context holds a ValidatorWrapper under
     * VALIDATOR_WRAPPER, the check is wrapped with it, then run against the current record.
     * set$existsValidatorFactory and set$context must have been called first.
     */
    public boolean exists(String table, String column, @Nullable String value) {
        Validator validator = $existsValidatorFactory.build(table, column);
        var wrapper = $context.get(ValidatorConstants.VALIDATOR_WRAPPER, ValidatorWrapper.class);
        if (wrapper != null) validator = wrapper.wrap(validator);
        return validator.validate($context, $record, value);
    }
}
