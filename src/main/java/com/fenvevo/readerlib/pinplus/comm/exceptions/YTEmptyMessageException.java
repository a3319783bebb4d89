/*
 * A checked exception with no message or fields; only its type identifies it.
 */
package com.fenvevo.readerlib.pinplus.comm.exceptions;

public class YTEmptyMessageException extends Exception {
}
