/*
 * Runs a Groovy snippet as a boolean check on one value of a record. The code is parsed with
 * RootScript as its base class, and each thread keeps its own parsed script instance. Each
 * validate call loads the context, record and value into that instance, runs it, then resets it.
 * Equality and hash cover the code text and the factory.
 */
package com.pelvotor.east.validate.impl.value.script;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.exists.ExistsValidatorFactory;
import com.google.common.base.MoreObjects;

import java.util.Map;
import java.util.Objects;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;

public final class GroovyValidator implements Validator {
    private final String code;
    @Nullable
    private final ExistsValidatorFactory factory;
    private final ThreadLocal<RootScript> localScript;

    public GroovyValidator(@Language("Groovy") String code) {
        this(code, null);
    }

    public GroovyValidator(@Language("Groovy") String code, @Nullable ExistsValidatorFactory factory) {
        this.code = code;
        this.factory = factory;
        // This parse discards its result, but it makes code that does not compile throw here, in
        // the constructor, rather than on the first validate.
        buildScript();
        // Each thread gets its own instance because a script keeps per-call state in its fields
        // and its binding.
        localScript = ThreadLocal.withInitial(this::buildScript);
    }

    private RootScript buildScript() {
        RootScript script = (RootScript) RootScript.SHELL.parse(code);
        // The setter rejects null, so the factory is only set when one was given.
        if (factory != null)
            script.set$existsValidatorFactory(factory);
        return script;
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        RootScript script = localScript.get();
        // Try-with-resources calls close after the run, even when the script throws, so the
        // thread's instance does not keep the last record and value.
        try (script) {
            script.set$context(context);
            script.set$record(record);
            script.set$value(value);
            // The snippet's result must be a Boolean. A null result fails to unbox, and any other
            // type fails the cast.
            return (boolean) script.run();
        }
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroovyValidator that = (GroovyValidator) o;
        return code.equals(that.code) && Objects.equals(factory, that.factory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, factory);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("code", code).toString();
    }
}
