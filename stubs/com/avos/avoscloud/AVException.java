// Stands in for LeanCloud's SDK error type (com.avos.avoscloud.AVException).
package com.avos.avoscloud;

public class AVException extends Exception {
    /**
     * Only this code is defined; the SDK's class has many.
     */
    public static final int OBJECT_NOT_FOUND = 101;
    private int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
