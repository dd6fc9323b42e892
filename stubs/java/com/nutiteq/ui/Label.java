/* Stand-in for the Nutiteq 3D map SDK (a renderer): the label of a map element. */
package com.nutiteq.ui;

public abstract class Label {
}
