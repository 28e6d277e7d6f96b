/*
 * Immutable triple of public final fields, so the id, view and page never change once the object
 * is built.
 */
package com.telronia.android.model;

import android.view.View;

/**
 * A page made by PageManager: its id, its view and the page that drives the view.
 */
public class PageObject {
	public final int id;
	public final View view;
	public final BasePage page;

	public PageObject(int id, View view, BasePage page) {
		this.id = id;
		this.view = view;
		this.page = page;
	}
}
