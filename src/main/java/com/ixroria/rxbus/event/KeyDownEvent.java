/*
 * Pairs an Android key code with its KeyEvent in two public fields.
 */
package com.ixroria.rxbus.event;

import android.view.KeyEvent;

public class KeyDownEvent {
    public int keyCode;
    public KeyEvent event;

    public KeyDownEvent(int keyCode, KeyEvent event) {
        this.keyCode = keyCode;
        this.event = event;
    }
}
