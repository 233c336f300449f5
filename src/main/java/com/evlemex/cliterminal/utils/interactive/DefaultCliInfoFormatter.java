/*
 * Factory for the simplest table: one column whose cell is String.valueOf of the item, so a null
 * item shows as null.
 */
package com.evlemex.cliterminal.utils.interactive;

public class DefaultCliInfoFormatter {

    /**
     * One column: the item's text.
     */
    public static <T> CliInfoFormatter<T> getStringFormatter(String header) {
        CliInfoFormatter<T> formatter = new CliInfoFormatter<>();
        formatter.add(header, String::valueOf);
        return formatter;
    }
}
