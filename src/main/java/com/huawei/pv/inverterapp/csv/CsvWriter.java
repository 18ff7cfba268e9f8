/*
 * Formats rows of strings as delimited text lines and writes them to the given Writer through a
 * PrintWriter that wraps it. Every constructor ends in the five-argument one. writeNext builds one
 * whole line in a StringBuilder and writes it in one call. close flushes, records whether any
 * write failed, closes both writers, and only then throws.
 */
package com.huawei.pv.inverterapp.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * Csv文件写入封装类
 *
 */
public class CsvWriter implements Closeable {
    private PrintWriter printer;

    private Writer writer;

    private char separator; // 分隔符

    private char quoteChar; // 引用符

    private char escapeChar; // 转义符

    private CsvSettings settings = new DefaultCsvSettings();

    private String lineEnd; // 每行结束

    /**
     * The shorter constructors fill in a comma separator, a double quote as both quote and escape
     * char, and "\n" as the line end. The PrintWriter is made without auto-flush, so output stays
     * buffered until flush or close.
     */
    public CsvWriter(Writer writer, char separator, char quoteChar, char escapeChar, String lineEnd) {
        this.writer = writer;
        printer = new PrintWriter(writer);
        this.separator = separator;
        this.quoteChar = quoteChar;
        this.escapeChar = escapeChar;
        this.lineEnd = lineEnd;
    }

    public CsvWriter(Writer writer) {
        this(writer, ',');
    }

    public CsvWriter(Writer writer, char separator) {
        this(writer, separator, '"');
    }

    public CsvWriter(Writer writer, char separator, char quoteChar) {
        this(writer, separator, quoteChar, '"');
    }

    public CsvWriter(Writer writer, char separator, char quoteChar, char escapeChar) {
        this(writer, separator, quoteChar, escapeChar, "\n");
    }

    public void writeAll(List<String[]> allLines) {
        for (String[] line : allLines) {
            writeNext(line);
        }
    }

    /**
     * A null row writes nothing, not even a line end. With the defaults, {"a", null, "b\"c"}
     * traces to "a",,"b""c" and then \n: the null field leaves only its separator, and the inner
     * quote is doubled by escapeValue.
     */
    public void writeNext(String[] nextLine) {
        if (nextLine == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < nextLine.length; i++) {

            // The separator goes before every field except the first, so an empty array writes
            // only lineEnd.
            if (i != 0) {
                sb.append(separator);
            }

            String nextElement = nextLine[i];
            if (nextElement == null) {
                continue;
            }
            // A quoteChar of '\0' turns off wrapping; otherwise every non-null field is wrapped,
            // whatever it contains.
            if (quoteChar != '\0') {
                sb.append(quoteChar);
            }

            // This test only decides whether the text is escaped. It is true when the text holds
            // the quote char or the escape char.
            if (needsQuoting(nextElement)) {
                nextElement = escapeValue(nextElement).toString();
            }

            sb.append(nextElement);
            if (quoteChar != '\0') {
                sb.append(quoteChar);
            }
        }

        sb.append(lineEnd);
        printer.write(sb.toString());

    }

    private boolean needsQuoting(String nextElement) {
        return nextElement.indexOf(quoteChar) != -1 || nextElement.indexOf(escapeChar) != -1;
    }

    /**
     * Puts the escape char in front of each quote char and each escape char. When both are the
     * same char the first branch handles it, so each one is doubled. An escape char of '\0'
     * returns the text unchanged.
     */
    protected StringBuilder escapeValue(String nextElement) {
        StringBuilder sb = new StringBuilder(128);
        for (int j = 0; j < nextElement.length(); j++) {
            char nextChar = nextElement.charAt(j);
            if (escapeChar != '\0' && nextChar == quoteChar) {
                sb.append(escapeChar).append(nextChar);
            } else if (escapeChar != '\0' && nextChar == escapeChar) {
                sb.append(escapeChar).append(nextChar);
            } else {
                sb.append(nextChar);
            }
        }
        return sb;
    }

    public void flush() {
        printer.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        // PrintWriter does not throw IOException but sets an error flag instead; checkError also
        // flushes. The flag is read before closing so a failed write still becomes an exception
        // after both writers are closed.
        boolean failed = printer.checkError();
        printer.close();
        writer.close();
        if (failed) {
            throw new IOException("Error writing CSV output");
        }

    }
}
