package com.fenvovo.sg.jk.util;

/**
 * Would say whether the device supports Bluetooth LE; Bt only builds one, so it has no members
 * (IBleCommThread.init does the check).
 */
public class IssupportBLE {
}
