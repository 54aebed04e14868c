/*
 * Thin static wrappers that pass log text to Firebase Crashlytics and switch its collection on.
 */
package logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashlyticsLogger {

	public static void logMessage(String text) {
		FirebaseCrashlytics.getInstance().log(text);
	}

	public static void enableCollection() {
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
	}
}
