package com.quatalor.browsersdk.analytics;

/**
 * Events to be tracked
 */
public enum FillrAnalyticsEvents {
	// Fillbar
	FillrBarShown,
	// Secure Fill button
	FillrUseSecureButton,
	// Enabled
	FillrToolbarEnabled,
	// Disabled
	FillrToolbarDisabled,
	// Dismissed Keyboard
	FillrToolbarDismissed
}
