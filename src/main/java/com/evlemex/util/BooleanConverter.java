/*
 * Turns a boolean into an adverb for messages: true gives successfully, false gives
 * unsuccessfully.
 */
package com.evlemex.util;

public class BooleanConverter {

    public static String booleanToSuccessfullyNess(boolean success) {
        return success ? "successfully" : "unsuccessfully";
    }
}
