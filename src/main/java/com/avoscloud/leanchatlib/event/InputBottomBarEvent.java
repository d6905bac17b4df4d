/*
 * Event pairing an integer action code with an arbitrary tag, both public fields set by the
 * constructor.
 */
package com.avoscloud.leanchatlib.event;

public class InputBottomBarEvent {
    public int eventAction;
    public Object tag;
    public InputBottomBarEvent(int eventAction,Object tag){
        this.eventAction=eventAction;
        this.tag=tag;
    }
}
