/*
 * Sports a collection can target, with OTHERS for any not listed; makeGameRecapCollection takes
 * one.
 */
package com.ixbetia.platform.ixroria;

@SuppressWarnings("ALL")
public enum CollectionSportType {
    BADMINTON,
    TENNIS,
    SOCCER,
    BASKETBALL,
    OTHERS
}
