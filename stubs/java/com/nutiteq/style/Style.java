/* Stand-in for the Nutiteq 3D map SDK (a renderer): how an element is drawn; nothing is drawn. */
package com.nutiteq.style;

import android.graphics.Bitmap;

public abstract class Style {

	public static class Builder<T extends Style> {

		private final T mStyle;

		Builder(T style) {
			mStyle = style;
		}

		public Builder<T> setBitmap(Bitmap bitmap) {
			return this;
		}

		public Builder<T> setSize(float size) {
			return this;
		}

		public Builder<T> setWidth(float width) {
			return this;
		}

		public Builder<T> setColor(int color) {
			return this;
		}

		public Builder<T> setPointStyle(PointStyle pointStyle) {
			return this;
		}

		public T build() {
			return mStyle;
		}
	}
}
