package com.ixbetia.platform.ixroria;

/**
 * Unit of a badminton event value (no caller names one).
 */
public enum BadmintonUnitType {
}
