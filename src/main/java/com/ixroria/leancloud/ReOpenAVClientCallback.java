/*
 * Callback with a success and a failure outcome, neither carrying data.
 */
package com.ixroria.leancloud;

public interface ReOpenAVClientCallback {
    void onSuccess();

    void onFail();
}
