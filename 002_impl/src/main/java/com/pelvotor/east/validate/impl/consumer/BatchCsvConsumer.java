/*
 * Writes each batch of validation errors as CSV rows to one file that is opened, and emptied if it
 * exists, when the object is constructed. The same buffered writer stays open across accept calls,
 * so rows reach the file reliably only after close is called.
 */
package com.pelvotor.east.validate.impl.consumer;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateError;
import com.pelvotor.east.validate.api.ValidateErrorBatchConsumer;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.jetbrains.annotations.Contract;

/**
 * 对错误批量写入CSV
 */
public class BatchCsvConsumer implements ValidateErrorBatchConsumer, Closeable {

    private final Writer writer;

    @Contract(pure = true)
    public BatchCsvConsumer(Path path) throws IOException {
        this.writer = Files.newBufferedWriter(path,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
    }

    @Override
    public void accept(List<ValidateError> validateErrors) {
        validateErrors.forEach((validateError) -> {
            try {
                // Each error becomes one row of seven columns with no header row: batch id,
                // partition id, rule id, table, field name, the record's DATA_ID, and the record's
                // value for the rule's field.
                CSVFormat.DEFAULT.printRecord(
                        writer,
                        // "批次号", "机构号", "规则ID", "表名", "字段名", "记录", "字段值"
                        validateError.getBatchId(),
                        nullToEmpty(validateError.getPartitionId()), // 机构号
                        validateError.getRule().getId(),
                        validateError.getTable(),
                        validateError.getRule().getFieldName(),
                        nullToEmpty(validateError.getRecord().get("DATA_ID")),
                        nullToEmpty(validateError.getRecord().get(validateError.getRule().getFieldName()))
                );
            } catch (IOException e) {
                // A checked IOException cannot leave the lambda, so it is wrapped, and the first
                // failure stops the rest of the batch from being written.
                throw new RuntimeException(e);
            }
        });

    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    private static String nullToEmpty(@Nullable Object object) {
        // Missing values become empty cells rather than the text "null".
        return object == null ? "" : object.toString();
    }
}
