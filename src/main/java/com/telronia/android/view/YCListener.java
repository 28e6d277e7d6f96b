/*
 * Empty marker interface with no methods; MainPage implements it.
 */
package com.telronia.android.view;

public interface YCListener {
}
