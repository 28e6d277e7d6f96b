package com.telronia.android.model;

/**
 * The observer that ContainerTitleBar is given; it asks nothing of it yet.
 */
public interface PageInterface {
}
