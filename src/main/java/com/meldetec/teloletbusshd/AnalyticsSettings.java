/*
 * A class that cannot be instantiated, whose only check always reports analytics as disabled.
 */
package com.meldetec.teloletbusshd;

/**
 * Stand-in for the analytics settings: analytics is not part of this build, so it is off.
 */
final class AnalyticsSettings {

	private AnalyticsSettings() {
	}

	static boolean isEnabled() {
		return false;
	}
}
