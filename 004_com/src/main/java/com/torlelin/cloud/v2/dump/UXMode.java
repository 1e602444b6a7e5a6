/*
 * Chooses how a dump node property provider is adapted: DEFAULT passes it through unchanged, while
 * SKIP_TEXT substitutes the provider returned by its skipText call.
 */
package com.torlelin.cloud.v2.dump;

import com.torlelin.util.uniquexpath2.SignificantPropertyProvider;

public enum UXMode {
	DEFAULT {
		@Override
		public SignificantPropertyProvider<DumpNode> adapt(DumpNodeSignificantPropertyProvider propertyProvider) {
			return propertyProvider;
		}
	},
	SKIP_TEXT {
		@Override
		public SignificantPropertyProvider<DumpNode> adapt(DumpNodeSignificantPropertyProvider propertyProvider) {
			return propertyProvider.skipText();
		}
	};

	public abstract SignificantPropertyProvider<DumpNode> adapt(DumpNodeSignificantPropertyProvider propertyProvider);

}
