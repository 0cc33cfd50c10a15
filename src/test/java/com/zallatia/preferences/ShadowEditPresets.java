/*
 * Robolectric shadow of PrefManager whose init runs the real init and then overwrites editPresets
 * with a static switch, letting tests force that flag either way.
 */
package com.zallatia.preferences;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Lets a test turn the developer switch PrefManager.editPresets on, which the app keeps off. */
@Implements(PrefManager.class)
public class ShadowEditPresets {

	/**
	 * Read only when init runs, so it must be set before the PrefManager is built.
	 */
	public static boolean on;

	@RealObject
	private PrefManager real;

	@Implementation
	protected void init() {
		// Runs the unshadowed init, so every other field is set as usual before the override.
		reflector(PrefManagerReflector.class, real).init();
		real.editPresets = on;
	}

	@ForType(PrefManager.class)
	interface PrefManagerReflector {
		@Direct
		void init();
	}
}
