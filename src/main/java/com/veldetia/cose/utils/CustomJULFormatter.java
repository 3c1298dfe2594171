/*
 * Formats each JUL record as one line: a bracketed timestamp with milliseconds, the level name
 * padded to seven characters, the thread ID right-aligned in four columns, the raw message, then
 * the source class and method.
 */
package com.veldetia.cose.utils;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Custom formatter for JUL logger.
 *
 */
public class CustomJULFormatter extends Formatter {

    @Override
    public String format(LogRecord logRecord) {               
        StringBuilder sb = new StringBuilder();

        // Every %1$ conversion reads the same Date argument, so it is passed only once.
        sb.append(String.format("[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS,%1$tL] ",
                new Date(logRecord.getMillis())));
        sb.append(String.format("%-7s ", logRecord.getLevel().getName()));
        sb.append(String.format("[%4d] ", logRecord.getThreadID()));
        // getMessage returns the raw text, so placeholders such as {0} are printed unsubstituted.
        sb.append(String.format("%s ", logRecord.getMessage()));
        sb.append(String.format("[%s.%s()]%n", logRecord.getSourceClassName(),
                logRecord.getSourceMethodName()));

        return sb.toString();
    }
}
