// Stand-in for React Native's Promise: the answer of a module method to the JS caller.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable e);

    void reject(Throwable e);

    @Deprecated
    void reject(String message);
}
