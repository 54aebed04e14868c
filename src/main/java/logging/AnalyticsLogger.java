/*
 * Reports app events to Firebase Analytics: each public method fills a Bundle and calls logEvent
 * on the instance that getFirebaseAnalytics looks up from the application context on every call.
 * Parameters are not stored under their own names; putStringParam and putLongParam write each one
 * as a numbered pair, with the name under "K<n>" and the value under "V<n>", and putBooleanParam
 * goes through putStringParam as "true" or "false" text. The verification, entitlement,
 * subscription, product, resubscribe and in-app message events build their names from the
 * R.string.analytics_iap_prefix resource plus a fixed suffix. setCollectionEnabled and
 * setUserProperty pass straight through to Firebase.
 */
package logging;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyronia.amblyopia.AmblyopiaApplication;
import com.cyronia.amblyopia.R;

import util.Assertions;
import util.StringUtils;

public final class AnalyticsLogger {

	// result codes
	public static String resultSuccess = "Success";
	/**
	 * These label strings are public and not final, so other code can reassign them; no method in
	 * this class reads any of the label fields.
	 */
	public static String resultFailed = "Failed";
	public static String resultAccept = "Accept";
	public static String resultDecline = "Decline";

	// user type keys and values
	public static String userTypeKey = "UserType";
	public static String userTypeFree = "FreeUser";
	public static String userTypeSubscribed = "SubscribedUser";

	// build flavor keys and values
	public static String buildFlavorKey = "BuildFlavor";
	public static String flavorGooglePlay = "GooglePlay";
	public static String flavorPixiWebGL = "PixiWebGL";

	/**
	 * The event name is the prefix resource followed by "verification_local_success", read from
	 * resources on each call. The reason lands in V1 with K1 = "VerifiedLocallyReason" and is cut
	 * to its first 100 characters; a null reason throws in putStringParam before anything is
	 * logged.
	 */
	public static void logLocalVerificationSuccess(String reason) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "VerifiedLocallyReason", reason);
		Context ctx = AmblyopiaApplication.getInstance().getApplicationContext();
		String eventName = ctx.getResources().getString(R.string.analytics_iap_prefix) + "verification_local_success";
		getFirebaseAnalytics().logEvent(eventName, bundle);
	}

	/**
	 * Passes a null Bundle, which logEvent accepts as an event with no parameters; the name uses
	 * the same prefix lookup as the local-success event.
	 */
	public static void logRemoteVerificationSuccess() {
		Context ctx = AmblyopiaApplication.getInstance().getApplicationContext();
		String eventName = ctx.getResources().getString(R.string.analytics_iap_prefix) + "verification_remote_success";
		getFirebaseAnalytics().logEvent(eventName, null);
	}

	/**
	 * Builds the pairs K1 = "Where", V1 = where and K2 = "Reason", V2 = reason;
	 * logSetContentViewError uses the same layout under a different event name.
	 */
	public static void logLayoutInflationError(String where, String reason) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "Where", where);
		putStringParam(bundle, 2, "Reason", reason);
		getFirebaseAnalytics().logEvent("LayoutInflationError", bundle);
	}

	public static void logMsEngageNotShown(String engagementId, String description) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "engagementId", engagementId);
		putStringParam(bundle, 2, "description", description);
		getFirebaseAnalytics().logEvent("msengage_notshown", bundle);
	}

	/**
	 * eligibilityScore is widened from int to long and stored as a number, not as text.
	 */
	public static void logMsEngageShownEngaged(String engagementId, int eligibilityScore, String description) {
		// The score is logged under the name "engagementResult" in slot 2, between the id in slot
		// 1 and the description in slot 3; an int such as 42 becomes the long 42 in V2.
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "engagementId", engagementId);
		putLongParam(bundle, 2, "engagementResult", eligibilityScore);
		putStringParam(bundle, 3, "description", description);
		getFirebaseAnalytics().logEvent("msengage_shown_engaged", bundle);
	}

	public static void logMsEngageShownNotEngaged(String engagementId, String description) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "engagementId", engagementId);
		putStringParam(bundle, 2, "description", description);
		getFirebaseAnalytics().logEvent("msengage_shown_notengaged", bundle);
	}

	public static void logSetContentViewError(String where, String reason) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "Where", where);
		putStringParam(bundle, 2, "Reason", reason);
		getFirebaseAnalytics().logEvent("SetContentViewError", bundle);
	}

	public static void logSetReminderFrequency(String freq) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "freq", freq);
		getFirebaseAnalytics().logEvent("SetReminderFreq", bundle);
	}

	public static void logShareApp() {
		Bundle bundle = new Bundle();
		// Unlike the other events, this one sets Firebase's predefined CONTENT_TYPE and ITEM_ID
		// parameters directly instead of numbered K/V slots, both to "app".
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app");
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "app");
		getFirebaseAnalytics().logEvent("share", bundle);
	}

	/**
	 * Fills eight slots in argument order: three colour strings, four booleans stored as
	 * "true"/"false" text in V4 to V7, and the move delay as a long in V8.
	 */
	public static void logSnakeConfigureColors(String snakeColor, String foodColor, String bgColor, boolean guidesEnabled, boolean randomizeGuidesEnabled, boolean twinklingGuidesEnabled, boolean wallsEnabled, long snakeMoveDelay) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "SnakeColor", snakeColor);
		putStringParam(bundle, 2, "FoodColor", foodColor);
		putStringParam(bundle, 3, "BGColor", bgColor);
		putBooleanParam(bundle, 4,"GuidesEnabled", guidesEnabled);
		putBooleanParam(bundle, 5,"RandomizeGuidesEnabled", randomizeGuidesEnabled);
		putBooleanParam(bundle, 6,"TwinklingGuidesEnabled", twinklingGuidesEnabled);
		putBooleanParam(bundle, 7,"WallsEnabled", wallsEnabled);
		putLongParam(bundle, 8,"SnakeMoveDelay", snakeMoveDelay);

		getFirebaseAnalytics().logEvent("Snake_ConfigureColors", bundle);
	}

	/**
	 * Uses six numeric slots, with K1 to K6 naming each counter and V1 to V6 holding the raw long
	 * values, which are never truncated.
	 */
	public static void logSnakeFinished(long sessionUptimeMillis, long gamesPlayed, long totalScores, long highScore, long wallCrashes, long selfCrashes) {
		Bundle bundle = new Bundle();
		putLongParam(bundle, 1,"SessionUptimeMillis", sessionUptimeMillis);
		putLongParam(bundle, 2,"GamesPlayed", gamesPlayed);
		putLongParam(bundle, 3,"TotalScores", totalScores);
		putLongParam(bundle, 4,"HighScore", highScore);
		putLongParam(bundle, 5,"WallCrashes", wallCrashes);
		putLongParam(bundle, 6,"SelfCrashes", selfCrashes);
		getFirebaseAnalytics().logEvent("Snake_Finished", bundle);
	}

	public static void logTfeConfigureColors(String colorLeft, String colorLeftBg, String colorRight, String colorRightBg) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1,"ColorLeft", colorLeft);
		putStringParam(bundle, 2,"ColorLeftBG", colorLeftBg);
		putStringParam(bundle, 3,"ColorRight", colorRight);
		putStringParam(bundle, 4,"ColorRightBG", colorRightBg);
		getFirebaseAnalytics().logEvent("TFE_ConfigureColors", bundle);
	}

	/**
	 * The merge counts arrive as one string, so putStringParam drops everything past 100
	 * characters, while the uptime in slot 1 stays exact.
	 */
	public static void logTfeFinished(long sessionUptimeMillis, String sessionMergeCounts) {
		Bundle bundle = new Bundle();
		putLongParam(bundle, 1,"SessionUptimeMillis", sessionUptimeMillis);
		putStringParam(bundle, 2,"SessionMergeCounts", sessionMergeCounts);
		getFirebaseAnalytics().logEvent("TFE_Finished", bundle);
	}

	/**
	 * Only records which way the user switched the setting and does not change collection itself;
	 * setCollectionEnabled does that through setAnalyticsCollectionEnabled.
	 */
	public static void setAnalyticsEnabled(boolean enabled) {
		if (enabled) {
			getFirebaseAnalytics().logEvent("EnableAnalytics", null);
		} else {
			getFirebaseAnalytics().logEvent("DisableAnalytics", null);
		}
	}

	/**
	 * Follows the same pattern: the flag picks one of two parameterless event names, and nothing
	 * else changes.
	 */
	public static void setSoundEnabled(boolean enabled) {
		if (enabled) {
			getFirebaseAnalytics().logEvent("EnableSound", null);
		} else {
			getFirebaseAnalytics().logEvent("DisableSound", null);
		}
	}

	public static void setVibrationEnabled(boolean enabled) {
		if (enabled) {
			getFirebaseAnalytics().logEvent("EnableVibration", null);
		} else {
			getFirebaseAnalytics().logEvent("DisableVibration", null);
		}
	}

	public static void logUpsellToSubscription(String from, String result) {
		// Only from is checked for null or empty; result goes to putStringParam unchecked, where a
		// null would throw on value.length().
		Assertions.assertWithMessage("Event_UpsellToSubscription got a null or empty string for 'from'", !StringUtils.isNullOrEmpty(from));

		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "from", from);
		putStringParam(bundle, 2, "result", result);
		getFirebaseAnalytics().logEvent("UpsellToSubscription", bundle);
	}

	/**
	 * Looks the instance up again on each call instead of caching it, so every logging method
	 * depends on AmblyopiaApplication.getInstance() being usable when it runs.
	 */
	private static FirebaseAnalytics getFirebaseAnalytics(){
		Context context = AmblyopiaApplication.getInstance().getApplicationContext();
		Assertions.assertTrue(context != null);
		return FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Turns Firebase collection on or off, unlike setAnalyticsEnabled, which only logs an event
	 * about the choice.
	 */
	public static void setCollectionEnabled(boolean enabled) {
		getFirebaseAnalytics().setAnalyticsCollectionEnabled(enabled);
	}

	/**
	 * Passes name and value straight to Firebase without the 100-character cut that event
	 * parameters get here.
	 */
	public static void setUserProperty(String name, String value) {
		getFirebaseAnalytics().setUserProperty(name, value);
	}

	/**
	 * For example, paramIndex 2, key "GamesPlayed" and value 5 give K2 = "GamesPlayed" and V2 =
	 * 5L. The assertions check that both slots are still empty, so each call for one event must
	 * use its own index.
	 */
	private static void putLongParam(Bundle bundle, int paramIndex, String key, long value) {
		final String keyParam = String.format("K%d", paramIndex);
		final String valueParam = String.format("V%d", paramIndex);

		Assertions.assertTrue(bundle.get(keyParam) == null);
		Assertions.assertTrue(bundle.get(valueParam) == null);

		// Math.min leaves keys shorter than 100 characters unchanged and cuts a 130-character key
		// to its first 100; the long value is stored as a number, not text.
		bundle.putString(keyParam, key.substring(0, Math.min(key.length(), 100)));
		bundle.putLong(valueParam, value);
	}

	/**
	 * Uses the same slot layout as putLongParam, but both name and value are text and both are cut
	 * to 100 characters; for example, a 250-character value keeps characters 0 to 99.
	 */
	private static void putStringParam(Bundle bundle, int paramIndex, String key, String value) {
		final String keyParam = String.format("K%d", paramIndex);
		final String valueParam = String.format("V%d", paramIndex);

		Assertions.assertTrue(bundle.get(keyParam) == null);
		Assertions.assertTrue(bundle.get(valueParam) == null);

		bundle.putString(keyParam, key.substring(0, Math.min(key.length(), 100)));
		// The key has already been put when value.length() runs, so a null value throws
		// NullPointerException here and leaves only the K slot filled in the bundle.
		bundle.putString(valueParam, value.substring(0, Math.min(value.length(), 100)));
	}

	private static void putBooleanParam(Bundle bundle, int paramIndex, String key, boolean value) {
		// Boolean.toString yields "true" or "false", so flags arrive in V slots as strings, not as
		// numbers.
		putStringParam(bundle, paramIndex, key, Boolean.toString(value));
	}

	/**
	 * Puts the uptime in slot 1 and the page count in slot 2, both kept as exact longs.
	 */
	public static void logAgWebFinished(long sessionUptimeMillis, long numPagesLoaded) {
		Bundle bundle = new Bundle();
		putLongParam(bundle, 1, "SessionUptimeMillis", sessionUptimeMillis);
		putLongParam(bundle, 2, "PagesLoaded", numPagesLoaded);
		getFirebaseAnalytics().logEvent("AGWeb_Finished", bundle);
	}

	public static void logBrickAwayConfigureColors(String ballColorStr, String paddleColorStr, String bgColorStr, String gridColorStr) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "BallColor", ballColorStr);
		putStringParam(bundle, 2, "PaddleColor", paddleColorStr);
		putStringParam(bundle, 3, "BGColor", bgColorStr);
		putStringParam(bundle, 4, "GridColor", gridColorStr);

		getFirebaseAnalytics().logEvent("BrickAway_ConfigureColors", bundle);
	}

	/**
	 * playTimeMillis is logged under "GameTimeMs", and the difficulty is logged as a number here,
	 * while logBrickAwayNewGame records it as text.
	 */
	public static void logBrickAwayFinished(long difficultyIndex, long playTimeMillis, long score, long bricksBroken, long ballsUsed) {
		Bundle bundle = new Bundle();
		putLongParam(bundle, 1, "DifficultyIndex", difficultyIndex);
		putLongParam(bundle, 2, "GameTimeMs", playTimeMillis);
		putLongParam(bundle, 3, "Score", score);
		putLongParam(bundle, 4, "BricksBroken", bricksBroken);
		putLongParam(bundle, 5, "BallsUsed", ballsUsed);

		getFirebaseAnalytics().logEvent("BrickAway_Finished", bundle);
	}

	/**
	 * The pause and resume events carry no parameters, so they pass null instead of a Bundle.
	 */
	public static void logBrickAwayGamePaused() {
		getFirebaseAnalytics().logEvent("BrickAway_GamePaused", null);
	}

	public static void logBrickAwayNewGame(String difficulty, boolean neverLoseBall) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "Difficulty", difficulty);
		putBooleanParam(bundle, 2, "NeverLoseBall", neverLoseBall);

		getFirebaseAnalytics().logEvent("BrickAway_NewGame", bundle);
	}

	public static void logBrickAwayResumeGame() {
		getFirebaseAnalytics().logEvent("BrickAway_ResumeGame", null);
	}

	public static void logBrickAwaySaveGameInvalidated(String reason) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "Reason", reason);
		getFirebaseAnalytics().logEvent("BrickAway_SaveGameInvalidated", bundle);
	}

	/**
	 * Slot 6 holds the guide colour string after the two boolean slots, so indexes follow argument
	 * order, not value type.
	 */
	public static void logBlockStackerConfigureColors(String activeBlockColor, String staticBlockColor, String bgColor, boolean showGuideDotsEnabled, boolean showGuideLinesEnabled, String guideLinesColor) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "ActiveBlockColor", activeBlockColor);
		putStringParam(bundle, 2, "StaticBlockColor", staticBlockColor);
		putStringParam(bundle, 3, "BGColor", bgColor);
		putBooleanParam(bundle, 4, "ShowGuideDotsEnabled", showGuideDotsEnabled);
		putBooleanParam(bundle, 5, "ShowGuideLinesEnabled", showGuideLinesEnabled);
		putStringParam(bundle, 6, "GuideColor", guideLinesColor);
		getFirebaseAnalytics().logEvent("BlockStacker_ConfigureColors", bundle);
	}

	public static void logBlockStackerFinished(long sessionUptime, long sessionHighScore, long sessionNumLinesCleared, long numGames) {
		Bundle bundle = new Bundle();
		putLongParam(bundle, 1, "SessionUptimeMillis", sessionUptime);
		putLongParam(bundle, 2, "SessionHighScore", sessionHighScore);
		putLongParam(bundle, 3, "SessionLinesCleared", sessionNumLinesCleared);
		putLongParam(bundle, 4, "SessionGames", numGames);
		getFirebaseAnalytics().logEvent("BlockStacker_Finished", bundle);
	}

	/**
	 * The list name and word use slots 1 and 2 exactly as logCcRemoveWord does, so the two events
	 * differ only by event name.
	 */
	public static void logCcAddWord(String listName, String word) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "ListName", listName);
		putStringParam(bundle, 2, "Word", word);

		getFirebaseAnalytics().logEvent("CC_AddWord", bundle);
	}

	public static void logCcConfigureColors(String colorLeft, String colorLeftBg, String colorRight, String colorRightBg) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1,"ColorLeft", colorLeft);
		putStringParam(bundle, 2,"ColorLeftBG", colorLeftBg);
		putStringParam(bundle, 3,"ColorRight", colorRight);
		putStringParam(bundle, 4,"ColorRightBG", colorRightBg);

		getFirebaseAnalytics().logEvent("CC_ConfigureColors", bundle);
	}

	public static void logCcFinished(long sessionUptimeMillis, long correctTaps, long incorrectTaps, long wordsCompleted) {
		Bundle bundle = new Bundle();
		putLongParam(bundle, 1,"SessionUptimeMillis",sessionUptimeMillis);
		putLongParam(bundle, 2,"CorrectTaps",correctTaps);
		putLongParam(bundle, 3,"IncorrectTaps",incorrectTaps);
		putLongParam(bundle, 4,"WordsCompleted",wordsCompleted);
		getFirebaseAnalytics().logEvent("CC_Finished", bundle);
	}

	public static void logCcRemoveWord(String listName, String word) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "ListName", listName);
		putStringParam(bundle, 2, "Word", word);

		getFirebaseAnalytics().logEvent("CC_RemoveWord", bundle);
	}

	public static void logCcWordListChosen(String wordListLabel) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1,"WordList", wordListLabel);
		getFirebaseAnalytics().logEvent("CC_WordListChosen", bundle);
	}

	/**
	 * The labels come joined into one string, so once that string passes 100 characters the later
	 * labels are cut off.
	 */
	public static void logCcWordListsChosenTogether(String combinedLabels) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1,"WordLists", combinedLabels);
		getFirebaseAnalytics().logEvent("CC_WordListsChosenTogether", bundle);
	}

	public static void logFlappyConfigureColors(String birdColor, String pipeColor, String bgColor, String gridColor) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1,"BirdColor", birdColor);
		putStringParam(bundle, 2,"PipeColor", pipeColor);
		putStringParam(bundle, 3,"BGColor", bgColor);
		putStringParam(bundle, 4,"GridColor", gridColor);
		getFirebaseAnalytics().logEvent("Flappy_ConfigureColors", bundle);
	}

	public static void logFlappyFinished(long sessionUptimeMillis, long gamesPlayed, long timesFlapped, long pipesDodged) {
		Bundle bundle = new Bundle();
		putLongParam(bundle, 1,"SessionUptimeMillis", sessionUptimeMillis);
		putLongParam(bundle, 2,"SessionGames", gamesPlayed);
		putLongParam(bundle, 3,"SessionJumps", timesFlapped);
		putLongParam(bundle, 4,"SessionDodges", pipesDodged);
		getFirebaseAnalytics().logEvent("Flappy_Finished", bundle);
	}

	/**
	 * Parameters are put first, so a null result or desc throws before the prefix resource is
	 * read.
	 */
	public static void logEntitlementQuery(String result, String desc) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "result", result);
		putStringParam(bundle, 2, "desc", desc);

		Context ctx = AmblyopiaApplication.getInstance().getApplicationContext();
		String eventPrefix = ctx.getResources().getString(R.string.analytics_iap_prefix);
		String eventName = eventPrefix + "entitlement_query";
		getFirebaseAnalytics().logEvent(eventName, bundle);
	}

	public static void logNewSubscription(String result) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "result", result);

		Context ctx = AmblyopiaApplication.getInstance().getApplicationContext();
		String eventPrefix = ctx.getResources().getString(R.string.analytics_iap_prefix);
		String eventName = eventPrefix + "new_subscription";
		getFirebaseAnalytics().logEvent(eventName, bundle);
	}

	public static void logProductQuery(String result) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "result", result);

		Context ctx = AmblyopiaApplication.getInstance().getApplicationContext();
		String eventPrefix = ctx.getResources().getString(R.string.analytics_iap_prefix);
		String eventName = eventPrefix + "product_query";
		getFirebaseAnalytics().logEvent(eventName, bundle);
	}

	/**
	 * The error text goes under the parameter name "result", the same key the other prefixed
	 * events use for their outcome.
	 */
	public static void logRemoteVerificationFailed(String error) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "result", error);

		Context ctx = AmblyopiaApplication.getInstance().getApplicationContext();
		String eventPrefix = ctx.getResources().getString(R.string.analytics_iap_prefix);
		String eventName = eventPrefix + "remote_verification_failed";
		getFirebaseAnalytics().logEvent(eventName, bundle);
	}

	public static void logResubscribe(String result) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "result", result);

		Context ctx = AmblyopiaApplication.getInstance().getApplicationContext();
		String eventPrefix = ctx.getResources().getString(R.string.analytics_iap_prefix);
		String eventName = eventPrefix + "resubscribe";
		getFirebaseAnalytics().logEvent(eventName, bundle);
	}

	/**
	 * Has the same shape as logProductQuery and logResubscribe: one result slot and a prefixed
	 * name ending in "show_inapp_messages".
	 */
	public static void logShowInAppMessages(String result) {
		Bundle bundle = new Bundle();
		putStringParam(bundle, 1, "result", result);

		Context ctx = AmblyopiaApplication.getInstance().getApplicationContext();
		String eventPrefix = ctx.getResources().getString(R.string.analytics_iap_prefix);
		String eventName = eventPrefix + "show_inapp_messages";
		getFirebaseAnalytics().logEvent(eventName, bundle);
	}
}
