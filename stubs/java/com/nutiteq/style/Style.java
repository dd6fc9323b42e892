/* Stand-in for the Nutiteq 3D map SDK (a renderer): how an element is drawn. */
package com.nutiteq.style;

import android.graphics.Bitmap;

public abstract class Style {

	public Bitmap bitmap;
	public float size;
	public float width;
	public int color;
	public PointStyle pointStyle;

	public static class Builder<T extends Style> {

		private final T mStyle;

		Builder(T style) {
			mStyle = style;
		}

		public Builder<T> setBitmap(Bitmap bitmap) {
			mStyle.bitmap = bitmap;
			return this;
		}

		public Builder<T> setSize(float size) {
			mStyle.size = size;
			return this;
		}

		public Builder<T> setWidth(float width) {
			mStyle.width = width;
			return this;
		}

		public Builder<T> setColor(int color) {
			mStyle.color = color;
			return this;
		}

		public Builder<T> setPointStyle(PointStyle pointStyle) {
			mStyle.pointStyle = pointStyle;
			return this;
		}

		public T build() {
			return mStyle;
		}
	}
}
