package com.evlemex.cli;

/**
 * Where interactive commands read the user's lines from.
 */
public interface Reader {
    /**
     * The next line, or null when the input has ended.
     */
    String readLine();
}
