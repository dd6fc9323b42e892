/* Stand-in for the Nutiteq 3D map SDK (a renderer): a label with a title and a description. */
package com.nutiteq.ui;

public class DefaultLabel extends Label {

	public final String title;
	public final String description;

	public DefaultLabel(String title) {
		this(title, null);
	}

	public DefaultLabel(String title, String description) {
		this.title = title;
		this.description = description;
	}
}
