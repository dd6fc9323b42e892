/* Stand-in for the Nutiteq 3D map SDK (a renderer): the map's layers and options. */
package com.nutiteq.components;

public class Components {

	public final Layers layers = new Layers();
	public final Options options = new Options();
}
