/*
 * Each queued command carries one of these as its type. The PIN+ command classes fix theirs, for
 * example Echo or LoadFile.
 */
package com.fenvevo.readerlib.model;

/**
 * Commands queued to the reader threads.
 */
public enum ReaderCommandType {
    GetCardInfo,
    UpdateFirmware,
    StopReader,
    WaitForCard,
    EnterProtectedMode,
    ProcessMessage,
    DeviceInfo,
    SetComParams,
    CardStatus,
    InitTransaction,
    DisplayTextPleaseWait,
    Echo,
    PrepareFileLoad,
    LoadFile,
    LeaveProtectedModeUnencrypted
}
