/*
 * Wraps every web API answer; the private constructor forces callers to use ok or error, and
 * WebServer reads isSuccess to choose between status 200 and 400.
 */
package com.evlemex.web.model;

/**
 * What every route answers: success, a message and the data.
 */
public class ApiResponse<T> {
    private boolean success;
    private String message;
    private T data;

    private ApiResponse(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(true, null, data);
    }

    public static <T> ApiResponse<T> ok(String message, T data) {
        return new ApiResponse<>(true, message, data);
    }

    /**
     * An error never carries data, so a failed call shows only its message.
     */
    public static <T> ApiResponse<T> error(String message) {
        return new ApiResponse<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }
}
