/*
 * Marker event with no fields, so only its type tells receivers anything.
 */
package com.avoscloud.leanchatlib.event;

public class KeyBoardEvent {
}
