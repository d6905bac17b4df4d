/*
 * A singleton holding one subject: send pushes events into it, and toObserverable hands
 * subscribers that same subject. A PublishSubject keeps nothing, so subscribers get only events
 * sent after they subscribe.
 */
package com.ixroria.rxbus;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Process-wide event bus on RxJava 1: events sent from any thread reach every current subscriber.
 */
public class RxBus {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile RxBus sInstance;
    /**
     * Serialized so that onNext calls from several threads are delivered one at a time.
     */
    private final Subject<Object, Object> mBus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        if (sInstance == null) {
            synchronized (RxBus.class) {
                if (sInstance == null) {
                    sInstance = new RxBus();
                }
            }
        }
        return sInstance;
    }

    public void send(Object event) {
        mBus.onNext(event);
    }

    public Observable<Object> toObserverable() {
        return mBus;
    }
}
