/*
 * Bundles app-wide constants with per-screen helpers. Static fields hold preference keys and
 * shared date formats. An instance built from an Activity wraps the default SharedPreferences,
 * scales positions from a 1024x768 reference layout to the real display, and shows toasts, dialogs
 * and the soft keyboard. Each setter writes one key and commits at once, so a getter on any other
 * Common instance sees the new value. getUniqueCode creates and stores a device code on its first
 * call and returns the stored one after that. The constructor casts its context to Activity, so
 * passing any other Context throws ClassCastException.
 */
package com.calverel.helperclasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;

public class Common {

	public static String KEY_SCAN_COUNT = "ScanCount";

	/**
	 * Holds the same string as UNIQUE_CODE, so both constants address one preference entry.
	 */
	public static String KEY_UNIQUE_CODE = "UniqueCode";
	

	/**
	 * Prefix for the REST calls; DetailActivity appends a method name and query string to it, e.g.
	 * ltSaveScans?accountid=...
	 */
	public static String BASE_URL = "https://www.scanservice.example/restful/RestServiceImpl.svc/json/";

	/**
	 * A VenueData is stored here as Gson JSON; DetailActivity reads it back and uses its id field
	 * to build the per-venue contact key.
	 */
	public static String KEY_VENUE_DATA = "VenueData";
	public static String KEY_CONTACT_DATA = "ContactData";
	public static String KEY_MORE_INFO_DATA = "MoreInfoData";
	public static String KEY_REASON_CODE_DATA = "ReasonCodeData";

	/**
	 * Joined with a venue id, e.g. ScannedContactData7 for id 7, to key that venue's JSON array of
	 * ContactData.
	 */
	public static String KEY_SCANNED_CONTACT_DATA = "ScannedContactData";

	/**
	 * Boolean flag that gates uploads and the address line in DetailActivity; an unset key reads
	 * as false.
	 */
	public static String KEY_IS_USER_VALID = "UserValid";

	public static String KEY_IS_DIMMING_ENABLED = "IsDimmingEnabled";

	/**
	 * Intent extra name carrying one ContactData as JSON from one screen to the next.
	 */
	public static String KEY_SINGLE_SCANNED_CONTACT_DATA = "SingleScannedContactData";

	public final static String BASE64_PUBLIC_KEY = "";
	
	
	/**
	 * The stored account id is URL-encoded into the accountid query parameter of scan uploads.
	 */
	public static String KEY_ACCOUNT_ID = "LoginId";
	public static String KEY_WEB_PIN = "WebPin";
	public static String KEY_EMAIL_ID = "EmailId";

	public static String FOUND = "Found";

	/**
	 * Set to true by DetailActivity each time notes are saved.
	 */
	public static String WAS_UPDATED = "WasUpdated";

	public static String ALERT_TYPE_VENDOR = "alert_type_vendor";

	public static String ALERT_TYPE_SCHEDULE = "alert_type_schedule";

	public static String ALERT_TYPE = "alert_type";

	/**
	 * Used by getLoginId and setLoginId; its string differs from KEY_ACCOUNT_ID's, so the two are
	 * separate entries.
	 */
	public static String LOGIN_ID = "Login_Id";

	/**
	 * Initial per-attempt timeout handed to Volley's DefaultRetryPolicy, i.e. 10 seconds.
	 */
	public static int MY_SOCKET_TIMEOUT_MS = 10000;

	public static String TAG = "FAS Lead Trax";

	private static String FILENAME = "FasLeadTrax";

	/**
	 * LOG writes only while this is true.
	 */
	public static boolean debug = true;

	public static String NO_INTERNET_MESSAGE = "No Internet Connectivity";

	public static String RATING_COUNT_REMAINING = "Remaining";

	public static String RATING_LAST_CHECK_DATE = "LastDate";

	public static String LAST_CONTACT_UPDATE_DATE = "ContactUpdateDate";

	public static String END_DATE = "EndDate";

	public static String START_DATE = "StartDay";

	public static String NOT_AVAILABLE = "N/A";

	public static String ID = "id";

	public static String TITLE = "title";

	public static String DETAIL = "detail";

	public static String CODE = "code";

	public static String MSG = "msg";

	public static String TITLE_FOR_WEBVIEW = "titleWebview";

	public static String WEBSITE_FOR_WEBVIEW = "weblink";

	public static String UNIQUE_CODE = "UniqueCode";

	public static String FIRST_TIME = "FirstTime";

	public static String NOTIFICATION = "throughNotification";

	public static String MYSCHEDULE_IDS = "MyScheduleIds";

	public static String MYRAFFLES_IDS = "MyRaffles";

	public static String ALERT_HEADING = "Fas LeadTrax";

	/**
	 * All formats below are created once in the static block with Locale.US, so digits and AM/PM
	 * markers do not follow the device locale. SimpleDateFormat is not thread-safe, so sharing
	 * these across threads needs care.
	 */
	public static SimpleDateFormat FORMAT1;

	public static SimpleDateFormat FORMAT1_DATE;

	public static SimpleDateFormat FORMAT2;

	public static SimpleDateFormat FORMAT3;

	public static SimpleDateFormat FORMAT_TO_SHOW;

	public static SimpleDateFormat FORMAT_TO_SHOW_DATE;

	public static SimpleDateFormat FORMAT_TO_SHOW_TIME;

	public static SimpleDateFormat FORMAT_TO_SHOW2;

	public static SimpleDateFormat FORMAT_TO_UPLOAD_TIME;

	public static SimpleDateFormat FORMAT_TO_UPLOAD_DATE;

	/**
	 * The editor is obtained once in the constructor and reused by every setter.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private Context mcontext;

	/**
	 * Display size in pixels, captured once when the instance is built.
	 */
	float displayWidthPx;
	float displayHeightPx;
	/**
	 * Scale factors against the 1024x768 reference; e.g. a display 2048 px wide gives widthRatio
	 * 2.
	 */
	float widthRatio;
	float heightRatio;

	public float getDisplayWidthPx() {
		return displayWidthPx;
	}

	public float getDisplayHeightPx() {
		return displayHeightPx;
	}

	public Common(Context context) {
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		editor = settings.edit();
		this.mcontext = context;

		Display display = ((Activity) mcontext).getWindowManager()
				.getDefaultDisplay();
		displayWidthPx = display.getWidth();
		displayHeightPx = display.getHeight();

		// ratios against a 1024x768 reference layout
		widthRatio = displayWidthPx / 1024;
		heightRatio = displayHeightPx / 768;
	}

	/**
	 * Maps a reference x to screen pixels: with widthRatio 0.75 (a 768 px wide display), x=100
	 * gives round(75.0)=75.
	 */
	public int resizedX(float x) {
		return Math.round(x * widthRatio);
	}

	public int resizedY(float y) {
		return Math.round(y * heightRatio);
	}

	/**
	 * Scales a vertical size by the width ratio, keeping shapes proportional to screen width; e.g.
	 * widthRatio 0.5 and y=300 give 150.
	 */
	public int resizedAspectRatioY(float y) {
		return Math.round(y * widthRatio);
	}

	/**
	 * Counterpart of resizedAspectRatioY: scales a horizontal size by the height ratio.
	 */
	public int resizedAspectRatioX(float x) {
		return Math.round(x * heightRatio);
	}

	public void setStringValue(String key, String value) {
		editor.putString(key, value);
		// commit writes synchronously and returns only after storage is updated.
		editor.commit();
	}

	public void setIntValue(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public void setBooleanValue(String key, Boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * A missing key reads as an empty string, which checkUniqueCode treats as "not yet stored".
	 */
	public String getStringValue(String key) {
		return settings.getString(key, "");
	}

	public String getStringValue(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}

	public int getIntValue(String key) {
		// A missing key reads as -1, so an absent value cannot be told apart from a stored -1.
		return settings.getInt(key, -1);
	}

	public Boolean getBooleanValue(String key) {
		return settings.getBoolean(key, false);
	}

	public String getLoginId() {
		// A missing login id comes back as the four-letter text null, not as a Java null
		// reference.
		return settings.getString(LOGIN_ID, "null");
	}

	public void setLoginId(String value) {
		editor.putString(LOGIN_ID, value);
		editor.commit();
	}

	public void checkUniqueCode() {

		// A code is generated and saved only when none is stored, so once written it stays the
		// same across calls and launches.
		if (getStringValue(UNIQUE_CODE).equalsIgnoreCase("")) {
			String uniquecode = generateUniqueCode();
			setStringValue(UNIQUE_CODE, uniquecode);
		}
	}

	public String getUniqueCode() {
		checkUniqueCode();
		return getStringValue(UNIQUE_CODE);
	}

	/**
	 * Unique code built from a fixed prefix and hardware values; it is sent
	 * to the server as the machine id.
	 */
	public String generateUniqueCode() {

		// Each Build field adds the last digit of its length. A BRAND 7 characters long adds 7,
		// and a MODEL 12 characters long adds 2. The twelve fields give AND followed by 12 digits,
		// and the same build values always give the same code.
		String uniquecode = "AND" + Build.BRAND.length() % 10
				+ Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10
				+ Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
				+ Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
				+ Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
				+ Build.TAGS.length() % 10 + Build.TYPE.length() % 10
				+ Build.USER.length() % 10;

		return uniquecode;
	}

	public static void LOG(String value) {
		if (debug)
			Log.d(TAG, value);
	}

	public float convertDpToPixel(float dp) {

		Resources r = mcontext.getResources();
		// Scales by densityDpi/160; e.g. 10 dp on a 320 dpi screen gives 10*2=20 px.
		// convertPixelsToDp divides by the same factor.
		float px = dp
				* (r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);

		return px;
	}

	public float convertPixelsToDp(float px) {
		Resources r = mcontext.getResources();
		float dp = px / (r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, hence the null check before
		// isConnected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void showShortToast(String value) {
		Toast.makeText(mcontext, value, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String value, int toastLengthShort) {
		Toast.makeText(mcontext, value, toastLengthShort).show();
	}

	public void showLongToast(String value) {
		Toast.makeText(mcontext, value, Toast.LENGTH_LONG).show();
	}

	public void showShortToast(int string_id) {

		// The resource id is resolved to text through getStringFromResource before the toast is
		// built.
		Toast.makeText(mcontext, getStringFromResource(string_id),
				Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(int string_id) {

		Toast.makeText(mcontext, getStringFromResource(string_id),
				Toast.LENGTH_LONG).show();
	}

	public String getStringFromResource(int id) {

		return mcontext.getResources().getString(id);
	}

	public static boolean validateEmail(String str) {
		// validateString runs first, so a blank or whitespace-only string fails before the pattern
		// is tried; a null argument throws from trim.
		return (validateString(str) && Patterns.EMAIL_ADDRESS.matcher(str)
				.matches());
	}

	public static boolean validateString(String str) {
		return (str.trim().length() > 0);
	}

	public void showAlertDialog(String title, String message) {
		try {
			AlertDialog alertDialog = new AlertDialog.Builder(mcontext)
					.create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		} catch (Exception e) {
			LOG("Not able to show alert dialog " + "\n Title: " + title
					+ " : Message: " + message);
			e.printStackTrace();
		}
	}

	public void hideKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) mcontext
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the keyboard for the window that holds the given field.
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	public void showKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) mcontext
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
	}

	public void sendEmail(final String emailId, String subject, String body) {
		final Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
				emailId });
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_TEXT, body);

		// The chooser lets the user pick which app sends the plain-text mail.
		mcontext.startActivity(Intent.createChooser(email, "Send mail..."));
	}

	static {
		FORMAT1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
		FORMAT1_DATE = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
		FORMAT2 = new SimpleDateFormat("HH:mm", java.util.Locale.US);
		FORMAT3 = new SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US);
		// hh:mmaa prints 12-hour time with the marker joined, e.g. 03:05PM. FORMAT_TO_UPLOAD_TIME
		// puts a space before it, e.g. 03:05 PM.
		FORMAT_TO_SHOW = new SimpleDateFormat("MM/dd/yyyy, hh:mmaa",
				java.util.Locale.US);
		FORMAT_TO_SHOW_DATE = new SimpleDateFormat("MM/dd/yyyy",
				java.util.Locale.US);
		FORMAT_TO_SHOW_TIME = new SimpleDateFormat("hh:mmaa",
				java.util.Locale.US);
		FORMAT_TO_SHOW2 = new SimpleDateFormat("EEEE, d LLLL yyyy",
				java.util.Locale.US);
		FORMAT_TO_UPLOAD_TIME=new SimpleDateFormat("hh:mm aa",java.util.Locale.US);
		FORMAT_TO_UPLOAD_DATE=new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);

	}

}
