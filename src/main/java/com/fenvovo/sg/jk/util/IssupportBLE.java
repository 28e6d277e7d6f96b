package com.fenvovo.sg.jk.util;
// SKELETON: to be written for real
public class IssupportBLE {
}
