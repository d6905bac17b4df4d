// Stands in for LeanCloud's SDK cloud-function callback (com.avos.avoscloud.FunctionCallback).
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {
    public abstract void done(T object, AVException e);
}
