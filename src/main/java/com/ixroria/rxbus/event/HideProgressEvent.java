/*
 * Carries no data; SNSManagerModule posts instances on RxBus after login results and failures.
 */
package com.ixroria.rxbus.event;

public class HideProgressEvent {
}
