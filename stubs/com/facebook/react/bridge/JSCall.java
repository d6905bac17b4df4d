// Stand-in for the JS side of React Native: one call that Java made into JS (an emitted event, a resolved promise...).
package com.facebook.react.bridge;

import java.util.Arrays;

public class JSCall {
    public final String module;
    public final String method;
    public final Object[] args;

    public JSCall(String module, String method, Object[] args) {
        this.module = module;
        this.method = method;
        this.args = args == null ? new Object[0] : args;
    }

    @Override
    public String toString() {
        return module + "." + method + Arrays.deepToString(args);
    }
}
