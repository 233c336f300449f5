/*
 * Builds a text table from a list, with one cell per item for each added column function, in the
 * order added. toString collects all cells first, optionally sorts the rows on one column, and
 * optionally prepends a 1-based number column. It then measures every column so cells can be
 * padded to a common width. Cells are separated by " | ", and trailing padding is removed from
 * each line.
 */
package com.evlemex.cliterminal.utils.interactive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Turns a list into an aligned text table, a column for each added function.
 */
public class CliInfoFormatter<T> {
    private final List<String> headers = new ArrayList<>();
    private final List<Function<T, String>> columns = new ArrayList<>();
    /**
     * Negative means no sorting; set through sortOn.
     */
    private int sortColumn = -1;

    public void add(String header, Function<T, String> column) {
        headers.add(header);
        columns.add(column);
    }

    public void addBoolean(String header, Function<T, Boolean> column) {
        add(header, t -> {
            Boolean value = column.apply(t);
            // A null Boolean gives an empty cell.
            return value == null ? "" : (value ? "yes" : "no");
        });
    }

    public void addNum(String header, Function<T, Number> column) {
        // A null number prints as the text null.
        add(header, t -> String.valueOf(column.apply(t)));
    }

    public void sortOn(int column) {
        this.sortColumn = column;
    }

    public String toString(List<T> list) {
        return toString(list, true, false);
    }

    public String toString(List<T> list, boolean showHeaders, boolean numbered) {
        List<List<String>> rows = new ArrayList<>();
        for (T item : list) {
            List<String> row = new ArrayList<>();
            for (Function<T, String> column : columns) {
                String value = column.apply(item);
                row.add(value == null ? "" : value);
            }
            rows.add(row);
        }
        // A numbered table keeps the list's order, so that the numbers pick the list's items.
        if (!numbered && sortColumn >= 0 && sortColumn < columns.size()) {
            // Sorts on the cell text, so numbers compare as strings: 10 comes before 9.
            rows.sort(Comparator.comparing(row -> row.get(sortColumn)));
        }
        List<String> header = new ArrayList<>(headers);
        if (numbered) {
            header.add(0, "#");
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).add(0, String.valueOf(i + 1));
            }
        }
        int[] widths = new int[header.size()];
        for (int i = 0; i < widths.length; i++) {
            // Example: headers Did and Peered with one row a1, yes give widths 3 and 6, printed as
            // "Did | Peered" and "a1  | yes".
            widths[i] = showHeaders ? header.get(i).length() : 0;
            for (List<String> row : rows) {
                widths[i] = Math.max(widths[i], row.get(i).length());
            }
        }
        StringBuilder builder = new StringBuilder();
        if (showHeaders) {
            appendRow(builder, header, widths);
        }
        rows.forEach(row -> appendRow(builder, row, widths));
        return builder.toString();
    }

    private void appendRow(StringBuilder builder, List<String> row, int[] widths) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
            // A width of 0 would produce the format %-0s, which Formatter rejects, so each width
            // is at least 1.
            line.append(String.format("%-" + Math.max(widths[i], 1) + "s", row.get(i))).append(i < row.size() - 1 ? " | " : "");
        }
        builder.append(line.toString().stripTrailing()).append("\n");
    }
}
