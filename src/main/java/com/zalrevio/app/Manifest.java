package com.zalrevio.app;

public final class Manifest {

	public static final class permission {

		/**
		 * Permission name string under the com.zalrevio.app package prefix.
		 */
		public static final String C2D_MESSAGE = "com.zalrevio.app.permission.C2D_MESSAGE";
	}
}
