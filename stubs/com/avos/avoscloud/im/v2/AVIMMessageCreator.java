// Stands in for LeanCloud's IM parcel creator (com.avos.avoscloud.im.v2.AVIMMessageCreator): rebuilds a message of the given class.
package com.avos.avoscloud.im.v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

public class AVIMMessageCreator<T extends AVIMMessage> implements Parcelable.Creator<T> {
    private final Class<T> mClass;

    public AVIMMessageCreator(Class<T> cls) {
        mClass = cls;
    }

    @Override
    public T createFromParcel(Parcel source) {
        try {
            T message = mClass.newInstance();
            message.readFromParcel(source);
            return message;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int size) {
        return (T[]) Array.newInstance(mClass, size);
    }
}
