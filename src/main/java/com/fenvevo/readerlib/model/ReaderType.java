/*
 * The reader models a device can be: CHIPSIG or two PIN+ kinds.
 */
package com.fenvevo.readerlib.model;

public enum ReaderType {
    CHIPSIG,
    PINPLUS_GMX,
    PINPLUS_AIR
}
