/*
 * Static helpers the screens call to title and theme their ActionBarSherlock action bar, set its
 * navigation mode, name the app and route the About item to a dialog. The id from getThemeId is
 * what applyTheme and updateActionBar take.
 */
package com.meldetec.teloletbusshd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu work shared by the screens.
 */
final class MenuHelper {

	private MenuHelper() {
	}

	/**
	 * The screen's theme resource, falling back to the application's.
	 */
	static int getThemeId(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			// getThemeResource already gives the application theme when the activity declares
			// none. The catch covers a component the package manager cannot find.
			try {
				return context.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
						.getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				// fall back to the application's theme
			}
		}
		return context.getApplicationInfo().theme;
	}

	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, CharSequence title) {
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * Gives the action bar the background that the theme's action bar style names.
	 */
	static void applyTheme(Context context, ActionBar actionBar, int themeId) {
		// Takes two lookups: the theme names an action bar style, and that style names the
		// background. A zero style id means the theme sets no style, and the bar is left as it is.
		TypedArray theme = context.obtainStyledAttributes(themeId, new int[] { R.attr.actionBarStyle });
		int styleId = theme.getResourceId(0, 0);
		// TypedArrays are pooled and must be recycled once they have been read.
		theme.recycle();
		if (styleId != 0) {
			TypedArray style = context.obtainStyledAttributes(styleId, new int[] { R.attr.background });
			if (style.hasValue(0)) {
				actionBar.setBackgroundDrawable(style.getDrawable(0));
			}
			style.recycle();
		}
	}

	static void updateActionBar(ActionBar actionBar, int themeId) {
		if (actionBar != null) {
			// The themed context resolves attributes against the bar's own theme; a null bar is
			// skipped.
			applyTheme(actionBar.getThemedContext(), actionBar, themeId);
		}
	}

	/**
	 * About opens dialog 0; any other item is left to the caller.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}

	static String getAppName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	static int getNavigationMode(Activity activity) {
		return ActionBar.NAVIGATION_MODE_STANDARD;
	}

	static void setupNavigation(Activity activity, ActionBar actionBar, int navigationMode) {
		actionBar.setNavigationMode(navigationMode);
	}

	static void updateNavigation(ActionBar actionBar, int navigationMode) {
		if (actionBar != null) {
			actionBar.setNavigationMode(navigationMode);
		}
	}
}
