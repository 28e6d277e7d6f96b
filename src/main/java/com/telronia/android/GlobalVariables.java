/*
 * Keeps a single static flag as state for the whole process, shared by every reader for the
 * process's lifetime.
 */
package com.telronia.android;

import android.app.Application;

/**
 * The application. open is set when a measuring page is shown and cleared once it has started.
 */
public class GlobalVariables extends Application {
	public static boolean open = false;
}
