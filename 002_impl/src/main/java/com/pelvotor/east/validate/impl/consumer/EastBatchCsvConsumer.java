/*
 * Writes validation errors as CSV rows to one file, one row per error, through a single buffered
 * writer that the constructor opens and close releases. Each row holds the context date,
 * organisation id, rule id, entity, rule field, the record's DATA_ID and the record's value for
 * the rule field, in that order. Callers must call close after the last batch, or rows still held
 * in the buffer never reach the file.
 */
package com.pelvotor.east.validate.impl.consumer;

import com.pelvotor.data.qc.api.ValidateError;
import com.pelvotor.data.qc.api.ValidateErrorBatchConsumer;
import com.pelvotor.data.qc.impl.util.StringHelper;
import com.pelvotor.east.validate.impl.EastValidatorConstants;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.jetbrains.annotations.Contract;

public class EastBatchCsvConsumer implements ValidateErrorBatchConsumer, Closeable {

    private final Writer writer;

    @Contract(pure = true)
    public EastBatchCsvConsumer(Path path) throws IOException {
        // CREATE with TRUNCATE_EXISTING empties an existing file instead of appending to it, so
        // each consumer starts a fresh report; this overload encodes text as UTF-8.
        this.writer = Files.newBufferedWriter(path,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.CREATE);
    }

    @Override
    public void accept(List<ValidateError> validateErrors) {
        validateErrors.forEach(validateError -> {
            try {
                // The rule id and rule field are passed without nullToEmpty, unlike the other five
                // columns.
                CSVFormat.DEFAULT.printRecord(writer,
                        StringHelper.nullToEmpty(validateError.get(EastValidatorConstants.CONTEXT_CJRQ_DATE)),
                        StringHelper.nullToEmpty(validateError.get(EastValidatorConstants.CONTEXT_ORG_ID)),
                        validateError.getRule().getId(),
                        StringHelper.nullToEmpty(validateError.getRuleSet().getEntity()),
                        validateError.getRule().getField(),
                        StringHelper.nullToEmpty(validateError.getRecord().get(EastValidatorConstants.DATA_ID)),
                        StringHelper.nullToEmpty(validateError.getRecord().get(validateError.getRule().getField()))
                );
            } catch (IOException e) {
                // The lambda given to forEach cannot throw a checked IOException, so it is
                // wrapped. The first failure ends the batch, and rows printed before it stay in
                // the writer.
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void close() throws IOException {
        // Closing the buffered writer flushes any pending rows before the file is released.
        writer.close();
    }
}
