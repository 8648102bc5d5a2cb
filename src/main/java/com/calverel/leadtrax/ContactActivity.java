/*
 * Runs the lead-capture screen for one venue. Badges arrive from the camera scanner, from a
 * hardware scan broadcast or from typed entry. Each badge is matched against the venue's contact
 * list, which is cached in Common's string store and fetched from the server when the cache is
 * empty, and each scan is added to a per-venue JSON array of scanned contacts. After every scan
 * the current contact is sent alone to ltSaveScans in the background. The menu can upload all
 * stored scans with one counted request per contact, switch venue, or email a backup. venueData is
 * loaded by resetValues and is part of every storage key and upload URL, so it must be set before
 * any of those calls run; hardware builds also listen for scanner broadcasts and dim the screen
 * after a period without touches.
 */
package com.calverel.leadtrax;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calverel.datamodels.ContactData;
import com.calverel.datamodels.ReasonCodeData;
import com.calverel.datamodels.VenueData;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.LoadingView;
import com.calverel.helperclasses.VolleySingleton;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick serves the four buttons that initViews registers; the menu, the options dialog and the
 * broadcast receiver are the other ways into the scan and upload methods below.
 */
public class ContactActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Broadcast action that the hardware scanner sends for each read. startListening registers
     * mScanReceiver for it, and the receiver reads the barcode bytes and length from the intent
     * extras.
     */
    private static final String SCAN_ACTION = "scan.rcv.message";
    private Common commonObj;
    private RequestQueue requestQueue;
    private VenueData venueData;
    /**
     * Venue contact list parsed in setValues. It is null until setValues has run, and scanSuccess
     * then treats it as an empty list, so every badge goes through checkIfValidBadge.
     */
    private ContactData[] contactDataList;
    /**
     * Contact shown on screen, set by setValuesWithData. onResume and the notes and reason-code
     * buttons replace it with the stored copy found by badge. While it is non-null, a
     * single-contact background upload is sent after each save and on each resume.
     */
    private ContactData currentContactData;
    private LoadingView loadingView;
    /**
     * Venues from the last getVenueData response. showVenuesMenu builds its labels in this list's
     * order, so a tapped item index is also an index into this list.
     */
    private ArrayList<VenueData> mVenueArrayList;
    /**
     * Account ID already URL-encoded by onResume and placed into request URLs as it is. It stays
     * empty until the first onResume, and it keeps its old value if encoding throws.
     */
    private String accountIdString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this);
        setContentView(R.layout.activity_contact);

        commonObj = new Common(this);
        loadingView = findViewById(R.id.loadingView);
        // Volley queue shared through VolleySingleton. Every request in this screen goes through
        // it, and responses are delivered on the main thread.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        ((TextView) findViewById(R.id.idNameTextView)).setText("");

        initViews();

        // resetValues parses venueData from the stored venue JSON. The contact-cache key below and
        // every later storage and upload call read venueData.id or venueData.descshort, so this
        // call has to come first.
        resetValues();

        // Only builds with IsHardware open the ScanDevice, register the receiver and set up
        // dimming. onDestroy checks the same flag before unregistering, because unregistering a
        // receiver that was never registered would throw.
        if (BuildConfig.IsHardware) {
            startListening();
            initAutoDimmingCode();
        }

        // The cache key joins KEY_CONTACT_DATA, the stored user ID and the venue id, so each user
        // and venue pair has its own list. A non-empty value is parsed without any network use. An
        // empty value, which showVenuesMenu writes when leaving a venue, triggers a fetch.
        if(commonObj.getStringValue(Common.KEY_CONTACT_DATA+commonObj.getStringValue(Common.ID)+venueData.id).length()>0){
            setValues(commonObj.getStringValue(Common.KEY_CONTACT_DATA+commonObj.getStringValue(Common.ID)+venueData.id));
        }else{
            getContactData();
        }

        // One non-cancelable dialog is reused by every one-by-one upload. It stays up until
        // requestDone has counted every reply.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);

        ((TextView) findViewById(R.id.contact_totalAttendeesTextView)).setText("Last Refresh: " + commonObj.getStringValue(Common.LAST_CONTACT_UPDATE_DATE));
    }

    private static final int ZBAR_SCANNER_REQUEST = 0;
    private static final int ZBAR_QR_SCANNER_REQUEST = 1;
    ProgressDialog dialog;

    /**
     * Window brightness fraction on the 0 to 1 scale, applied by runnableCode when dimming is
     * enabled.
     */
    public static final float LOW_BRIGHTNESS = 0.01F;

    /**
     * 30000 ms, so the screen dims 30 seconds after the last touch or hardware scan.
     */
    public static final int TOUCH_DELAY_MILLIS = 30000;
    /**
     * Captured once in initAutoDimmingCode. If the window set no brightness override, this holds
     * the platform's no-override value, and restoring it returns the screen to system brightness.
     */
    float prevBrightness;
    View topView;
    final boolean SHOW_TOAST = false;
    /**
     * showOptionsMenu picks the action by comparing these labels as text, so a renamed label must
     * also be renamed in the matching branch there, or that choice will do nothing.
     */
    CharSequence[] menuOptions = new CharSequence[]{"Add Scan", "Review Scans", "Change Venue", "Upload Leads", "Settings",
            "Share Data via Email"};

    /**
     * This Handler is created with the activity on the main thread, so runnableCode runs there and
     * may change the window attributes.
     */
    Handler handler = new Handler();
    /**
     * The dimming setting is read when the timer fires, so a change in settings takes effect at
     * the next timeout. The runnable does not post itself again, so the screen stays dim until
     * resetDimming runs.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            if (commonObj.getBooleanValue(Common.KEY_IS_DIMMING_ENABLED)) {
                setBrightness(LOW_BRIGHTNESS);
            }
        }
    };

    /**
     * Saves the current brightness before anything dims it, makes the touch-catching top view
     * visible, and starts the first 30-second countdown.
     */
    private void initAutoDimmingCode() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        prevBrightness = params.screenBrightness;
        topView = findViewById(R.id.topview);
        topView.setOnTouchListener(topViewTouchListener);
        topView.setVisibility(View.VISIBLE);
        handler.postDelayed(runnableCode, TOUCH_DELAY_MILLIS);
    }

    /**
     * Each touch on the top view restores brightness and restarts the countdown. Returning false
     * means the touch is not consumed here.
     */
    public final View.OnTouchListener topViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            resetDimming();
            return false;
        }
    };

    /**
     * The pending runnable is removed before the new one is posted, so only one timer is ever
     * queued. Without the removal, each touch would add another timer, and the oldest one would
     * dim the screen before 30 seconds of inactivity had passed.
     */
    private void resetDimming() {
        setBrightness(prevBrightness);
        handler.removeCallbacks(runnableCode);
        handler.postDelayed(runnableCode, TOUCH_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        commonObj = new Common(this);
        try {
            // UTF-8 is a charset the platform must support, so the catch is not expected to run.
            // If it did, accountIdString would keep its earlier value.
            accountIdString = URLEncoder.encode(commonObj.getStringValue(Common.KEY_ACCOUNT_ID), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.idNameTextView)).setText(commonObj.getStringValue(Common.KEY_ACCOUNT_ID));
        // The same valid-user flag gates every upload path. Here it only decides whether the
        // address and scan-time lines are shown.
        if (commonObj.getBooleanValue(Common.KEY_IS_USER_VALID)) {
            findViewById(R.id.contact_contactAddressTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.contact_contactScanTimeTextView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.contact_contactAddressTextView).setVisibility(View.GONE);
            findViewById(R.id.contact_contactScanTimeTextView).setVisibility(View.GONE);
        }

        // The detail and reason-code screens may have edited the stored copy of the current
        // contact. It is re-read by badge so the upload sends the edited notes and codes. It
        // becomes null if the badge is no longer stored, and then nothing is sent.
        if (currentContactData != null) {
            currentContactData = fetchSavedContactData(currentContactData.getBadge());
            if (currentContactData != null)
                uploadScannedData(false, true);
        }
    }

    void initViews() {
        findViewById(R.id.contact_menuButton).setOnClickListener(this);
        findViewById(R.id.contact_notesButton).setOnClickListener(this);
        findViewById(R.id.contact_reasonCodesButton).setOnClickListener(this);

        // The scan button is made visible every time the views are set up, whatever the layout
        // declares.
        findViewById(R.id.contact_scanButton).setVisibility(View.VISIBLE);
        findViewById(R.id.contact_scanButton).setOnClickListener(this);
    }

    /**
     * Reloads venueData from storage each time it is called, blanks the contact fields, and
     * refreshes the scan count and last-refresh time. It does not clear currentContactData, so the
     * next resume still re-reads and uploads the last contact.
     */
    void resetValues() {
        venueData = new Gson().fromJson(commonObj.getStringValue(Common.KEY_VENUE_DATA), VenueData.class);
        ((TextView) findViewById(R.id.contact_venueNameTextView)).setText(venueData.desc);
        ((TextView) findViewById(R.id.contact_contactNameTextView)).setText("Name: ");
        ((TextView) findViewById(R.id.contact_contactBadgeTextView)).setText("Badge #: ");
        ((TextView) findViewById(R.id.contact_contactAddressTextView)).setText("Address: ");
        ((TextView) findViewById(R.id.contact_contactScanTimeTextView)).setText("Scan Time: ");
        ((TextView) findViewById(R.id.contact_totalScansTextView)).setText("Total Scans: " + getSavedCount());
        ((TextView) findViewById(R.id.contact_totalAttendeesTextView)).setText("Last Refresh: " + commonObj.getStringValue(Common.LAST_CONTACT_UPDATE_DATE));
    }

    /**
     * Changes the brightness of this window only, on the 0 to 1 scale. The attributes must be set
     * back on the window for the change to take effect.
     */
    public void setBrightness(float brightness) {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = brightness;
        getWindow().setAttributes(layout);
    }


    // ---------------Settings Menu ---------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the array at FetchContactsResult.contacts and passes its JSON text to setValues, which
     * caches it. The loading view is shown only when the request is really queued, and both
     * listeners hide it.
     */
    public void getContactData() {
        // The venue short name is encoded, as it may hold spaces or "&".
        String encodedURL = Common.BASE_URL + "FetchContacts?venue=" + Uri.encode(venueData.descshort);
        Common.LOG(encodedURL);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, encodedURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject fetchContactsObj) {
                        try {
                            // If either key is missing, a JSONException is printed and nothing is
                            // cached, with no alert shown. The loading view is still hidden after
                            // the catch.
                            String contactArray = fetchContactsObj.getJSONObject("FetchContactsResult").getJSONArray("contacts").toString();
                            if (contactArray != null) {
                                setValues(contactArray);
                            } else {
                                commonObj.showAlertDialog(Common.ALERT_HEADING, "There is some problem in fetching data.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        loadingView.hide();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.hide();
                commonObj.showAlertDialog(Common.ALERT_HEADING, "There is some problem in fetching data.");
            }
        });

        // Timeout is Common.MY_SOCKET_TIMEOUT_MS, with Volley's default retry count and backoff
        // multiplier. Every request in this screen uses the same policy.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // When offline, the request is dropped after the alert, and the cached list, if any, stays
        // as it was.
        if (commonObj.isNetworkAvailable()) {
            loadingView.show();
            requestQueue.add(jsonObjectRequest);
        } else {
            commonObj.showAlertDialog(Common.ALERT_HEADING, "Must have internet to refresh attendee list");
        }
    }

    /**
     * Fetches the venue list for the account, using the encoded ID set in onResume. The result
     * goes to showVenuesMenu, which opens the picker.
     */
    public void getVenueData() {
        String encodedURL = Common.BASE_URL + "ltFetchVenues?id=" + accountIdString;
        Common.LOG(encodedURL);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, encodedURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject venueListObj) {
                        try {
                            // All entries are parsed before the picker opens. A malformed response
                            // skips the picker and only prints the exception.
                            JSONArray venueArray = venueListObj.getJSONObject("ltFetchVenuesResult").getJSONArray("venueList");
                            mVenueArrayList = new ArrayList<VenueData>();
                            for (int i = 0; i < venueArray.length(); i++) {
                                mVenueArrayList.add(new Gson().fromJson(venueArray.get(i).toString(), VenueData.class));
                            }
                            showVenuesMenu();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        loadingView.hide();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.hide();
                commonObj.showAlertDialog(Common.ALERT_HEADING, "There is some problem in fetching data.");
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (commonObj.isNetworkAvailable()) {
            loadingView.show();
            requestQueue.add(jsonObjectRequest);
        } else {
            commonObj.showAlertDialog(Common.ALERT_HEADING, "Could not connect to internet, Please check your connection.");
        }
    }

    /**
     * Stamps the refresh time first, so the resetValues call at the end shows the new time. The
     * raw array text is cached under the per-user, per-venue key used by onCreate, and the parsed
     * array becomes the lookup list for scanSuccess.
     */
    void setValues(String contactArray) {
        commonObj.setStringValue(Common.LAST_CONTACT_UPDATE_DATE, Common.FORMAT_TO_SHOW.format(Calendar.getInstance().getTime()));
        commonObj.setStringValue(Common.KEY_CONTACT_DATA + commonObj.getStringValue(Common.ID) + venueData.id, contactArray);
        contactDataList = new Gson().fromJson(contactArray, ContactData[].class);
        resetValues();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.contact_scanButton) {
            checkPermissions();
        }
        if (view.getId() == R.id.contact_notesButton) {
            commonObj.setBooleanValue(Common.WAS_UPDATED, false);
            Intent intent = new Intent(this, DetailActivity.class);
            if (currentContactData != null) {
                // The stored copy carries edits saved on earlier visits to these screens. If the
                // badge is no longer stored, this becomes null and Gson writes the JSON text
                // "null" into the extra.
                currentContactData = fetchSavedContactData(currentContactData.getBadge());
                intent.putExtra(Common.KEY_SINGLE_SCANNED_CONTACT_DATA, new Gson().toJson(currentContactData, ContactData.class));
            }
            startActivity(intent);
        }
        if (view.getId() == R.id.contact_reasonCodesButton) {
            commonObj.setBooleanValue(Common.WAS_UPDATED, false);
            Intent intent = new Intent(this, ReasonCodesActivity.class);
            if (currentContactData != null) {
                currentContactData = fetchSavedContactData(currentContactData.getBadge());
                intent.putExtra(Common.KEY_SINGLE_SCANNED_CONTACT_DATA, new Gson().toJson(currentContactData, ContactData.class));
            }
            startActivity(intent);
        }

        if (view.getId() == R.id.contact_menuButton) {
            showOptionsMenu();
        }
    }

    /**
     * Dispatches on the chosen label text, not on the index, so reordering menuOptions does not
     * change which action runs.
     */
    private void showOptionsMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Menu");
        builder.setItems(menuOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (menuOptions[item].equals("Change Venue")) {
                    getVenueData();
                } else if (menuOptions[item].equals("Upload Leads")) {
                    uploadDataOneByOne();
                } else if (menuOptions[item].equals("Review Scans")) {
                    startActivity(new Intent(ContactActivity.this, ScannedListActivity.class));
                } else if (menuOptions[item].equals("Settings")) {
                    startActivity(new Intent(ContactActivity.this, ProfileActivity.class));
                } else if (menuOptions[item].equals("Share Data via Email")) {
                    shareDataUsingEmail();
                } else if (menuOptions[item].equals("Add Scan")) {
                    showAddBadgeDialog();
                }
            }
        });
        builder.show();
    }

    /**
     * DigitsKeyListener.getInstance(false, false) accepts only the digits 0 to 9, with no sign and
     * no decimal point. The submitted text goes through scanSuccess exactly like a scan, so an
     * empty entry fails the length check and shows the not-in-list alert.
     */
    private void showAddBadgeDialog() {
        final EditText input = new EditText(this);
        input.setHint("Enter Badge #");
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setKeyListener(DigitsKeyListener.getInstance(false, false));

        new AlertDialog.Builder(this)
                .setTitle("Add Scan")
                .setView(input)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scanSuccess(input.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        commonObj.showKeyboard(input);
    }

    /**
     * Labels are the venue descriptions in list order, so the index the click listener receives
     * selects the same entry in mVenueArrayList.
     */
    private void showVenuesMenu() {
        String[] items = new String[mVenueArrayList.size()];
        for (int i = 0; i < mVenueArrayList.size(); i++) {
            items[i] = mVenueArrayList.get(i).desc;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Venue");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            // The order here matters. All scans for the old venue are queued for upload first, and
            // that request clears them once the server has saved them; offline or after a failure
            // they stay stored for that venue. venueData still refers to the old venue because it
            // is reloaded only in resetValues. That means the contact cache cleared here belongs
            // to the venue being left.
            public void onClick(DialogInterface dialog, int item) {
                uploadScannedData(false);
                commonObj.setStringValue(Common.KEY_VENUE_DATA, new Gson().toJson(mVenueArrayList.get(item), VenueData.class));
                commonObj.setStringValue(Common.KEY_CONTACT_DATA + commonObj.getStringValue(Common.ID) + venueData.id, "");
                startActivity(new Intent(ContactActivity.this, VenueActivity.class));
                finish();
            }
        });
        builder.show();
    }

    /**
     * The badge lookup ignores case and stops at the first match. A match is shown and stored.
     * With no match, a numeric badge of 3 to 9 characters is stored as a placeholder named "Valid
     * Badge" with an empty address. Anything else shows an alert and blanks the fields.
     */
    public void scanSuccess(String scannedString) {
        ContactData contactData = null;
        for (int i = 0; contactDataList != null && i < contactDataList.length; i++) {
            if (contactDataList[i].getBadge().equalsIgnoreCase(scannedString)) {
                contactData = contactDataList[i];
                break;
            }
        }

        if (contactData != null) {
            setValuesWithData(contactData);
            // Background upload of this contact alone. show is false, so a failure shows nothing,
            // and the scan stays stored for a later full upload in any case.
            uploadScannedData(false, true);
        }else{
            if(checkIfValidBadge(scannedString)){
                ContactData  newContactData = new ContactData();
                newContactData.setBadge(scannedString);
                newContactData.setFirst("Valid");
                newContactData.setLast("Badge");
                newContactData.setAddress1("");
                newContactData.setCity("");
                newContactData.setState("");
                setValuesWithData(newContactData);
                uploadScannedData(false, true);
            }else{
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Attendee is not in the contact list");
                resetValues();
            }
        }
    }

    /**
     * Examples: "1234" gives true; "12" gives false because it is too short; "1234567890" gives
     * false because it has 10 characters; "12a4" gives false because Double.parseDouble throws.
     * parseDouble also accepts forms such as "12.5" or "1e5", so these pass if they are 3 to 9
     * characters long.
     */
    Boolean checkIfValidBadge(String scannedString){
        if(scannedString == null){
            return false;
        }else if(scannedString.length() < 3 || scannedString.length() > 9 ){
            return false;
        }else{
            try {
                Double.parseDouble(scannedString);
            } catch (Exception e) {
                // not a number
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * One Calendar instant is used for both the label and the stored scan time, so they match. If
     * contactData came from contactDataList, the same object in that list also gets the new scan
     * time.
     */
    void setValuesWithData(ContactData contactData){
        currentContactData = contactData;

        ((TextView) findViewById(R.id.contact_contactNameTextView)).setText("Name: " + contactData.getFirst() + " " + contactData.getLast());
        ((TextView) findViewById(R.id.contact_contactBadgeTextView)).setText("Badge #: " + contactData.getBadge());
        TextView addressTextView = findViewById(R.id.contact_contactAddressTextView);
        addressTextView.setText("Address: " + contactData.getAddress1() + ", " + contactData.getCity() + " " + contactData.getState());
        Calendar calendar = Calendar.getInstance();
        ((TextView) findViewById(R.id.contact_contactScanTimeTextView)).setText("Scan Time: " + Common.FORMAT_TO_SHOW.format(calendar.getTime()));
        contactData.setScannedTime(calendar.getTime());
        saveData(contactData);
    }

    /**
     * Returns the stored copy of the scanned contact with this badge, compared ignoring case, or
     * null if there is none or nothing is stored.
     */
    ContactData fetchSavedContactData(String badge) {
        // Scans are stored per venue only, with no user ID in the key, unlike the contact cache.
        // Gson returns null for an empty string, which is why the loop checks for null.
        ContactData[] savedContactDataList = new Gson().fromJson(commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class);
        for (int i = 0; savedContactDataList != null && i < savedContactDataList.length; i++) {
            if (savedContactDataList[i].getBadge().equalsIgnoreCase(badge)) {
                return savedContactDataList[i];
            }
        }
        return null;
    }

    /**
     * The empty-string check comes before parsing, because Gson would return null for empty input
     * and reading .length would then throw.
     */
    int getSavedCount() {
        int count = 0;
        if (commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id).length() > 0) {
            count = new Gson().fromJson(commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class).length;
        }
        return count;

    }

    /**
     * Example: with stored [A, B], scanning C builds a new array of length 3 with C last, and the
     * count label shows 3. Scanning "b" matches B ignoring case: only B's scan time is updated in
     * the saved array, that array is written back at the same length, and "Already On File" is
     * shown.
     */
    void saveData(ContactData contactData) {

        ContactData[] newContactDataList;

        ContactData[] savedContactDataList = new Gson().fromJson(commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class);
        Boolean alreadyExist = false;
        if (savedContactDataList != null) {
            // One slot more than the stored list, so the new contact can go in the last slot.
            newContactDataList = new ContactData[savedContactDataList.length + 1];
            for (int i = 0; i < savedContactDataList.length; i++) {
                if (savedContactDataList[i].getBadge().equalsIgnoreCase(contactData.getBadge())) {
                    savedContactDataList[i].setScannedTime(contactData.getScannedTime());
                    alreadyExist = true;
                } else {
                    newContactDataList[i] = savedContactDataList[i];
                }
            }
        } else {
            newContactDataList = new ContactData[1];
        }

        if (!alreadyExist) {
            newContactDataList[newContactDataList.length - 1] = contactData;
            commonObj.setStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id, new Gson().toJson(newContactDataList));
            ((TextView) findViewById(R.id.contact_totalScansTextView)).setText("Total Scans: " + getSavedCount());
        } else {
            commonObj.setStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id, new Gson().toJson(savedContactDataList));
            commonObj.showAlertDialog(Common.ALERT_HEADING, "Already On File");
        }

        // setValuesWithData sets currentContactData before calling here, so on the scan path this
        // upload is always queued.
        if (currentContactData != null) {
            uploadScannedData(false, true);
        }
    }

    /**
     * Dexter asks for CAMERA. On grant, launchScanner opens the scanner. On denial, the dialog
     * explains why the camera is needed. errorListener has an empty body, so Dexter request errors
     * are ignored.
     */
    public void checkPermissions() {
        DialogOnDeniedPermissionListener dialogOnDeniedPermissionListener = DialogOnDeniedPermissionListener.Builder
                .withContext(ContactActivity.this)
                .withTitle("Camera permission")
                .withMessage("Camera permission is needed to scan barcode")
                .withButtonText(android.R.string.ok)
                .withIcon(R.drawable.ic_launcher)
                .build();

        // super runs first so the composite's own listeners also get the grant. Only after that
        // does the scanner start.
        PermissionListener feedbackViewPermissionListener = new CompositePermissionListener(dialogOnDeniedPermissionListener) {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                super.onPermissionGranted(response);
                launchScanner();
            }
        };

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(feedbackViewPermissionListener)
                .withErrorListener(errorListener)
                .check();
    }

    /**
     * The ZXing scan intent is started with IntentIntegrator.REQUEST_CODE, which is the code
     * parseActivityResult recognises in onActivityResult. Orientation is left unlocked, and camera
     * ID 0 is used.
     */
    public void launchScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setOrientationLocked(false);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        startActivityForResult(integrator.createScanIntent(), IntentIntegrator.REQUEST_CODE);
    }

    private PermissionRequestErrorListener errorListener = new PermissionRequestErrorListener() {
        @Override
        public void onError(DexterError error) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes it does not own, and null contents
        // when the user leaves the scanner without a code: only that shows "Scanning Canceled".
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                scanSuccess(result.getContents());
            } else {
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Scanning Canceled");
                // After a cancelled scan the contact fields are blanked, as they are after a
                // rejected badge.
                resetValues();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Created on first use in startScanning, so it stays null on builds without IsHardware.
     */
    ScanDevice scanDevice;

    /**
     * The receiver is registered before the scanner is opened, so no broadcast sent right after
     * opening is missed.
     */
    private void startListening() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        registerReceiver(mScanReceiver, filter);
        showToast("Started listening for scans");
        startScanning();
    }

    /**
     * Works as a toggle: it opens the scanner with the mode values shown only when it is not
     * already open, and otherwise stops it through stopScanning.
     */
    private void startScanning() {
        if (scanDevice == null) {
            showToast("Scan device initialized");
            scanDevice = new ScanDevice();
        }
        if (!scanDevice.isScanOpened()) {
            showToast("Scan should work now");
            scanDevice.setOutScanMode(0);
            scanDevice.openScan();
            scanDevice.setScanLaserMode(4);
        } else {
            showToast("Scan should stop now");
            stopScanning();
        }
    }

    /**
     * Does nothing when the device was never created, so onDestroy can call it on every build.
     */
    private void stopScanning() {
        if (scanDevice != null) {
            showToast("Scanning stopped");
            scanDevice.stopScan();
            scanDevice.setScanLaserMode(8);
            scanDevice.closeScan();
        }
    }

    /**
     * Broadcasts with no barcode bytes, or with a length that is negative or larger than the
     * array, are ignored. Otherwise the first length bytes are decoded with the platform default
     * charset and passed to scanSuccess, like a camera result.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showToast("Just scanned something");

            // A hardware scan counts as activity, so it restores brightness and restarts the
            // dimming countdown, just as a touch does.
            resetDimming();

            byte[] barcode = intent.getByteArrayExtra("barocode");
            int barcodeLen = intent.getIntExtra("length", 0);
            // Example: a length of 12 with a 10-byte array is ignored. A length of 0 decodes to an
            // empty string, which scanSuccess then rejects with the not-in-list alert.
            if (barcode == null || barcodeLen < 0 || barcodeLen > barcode.length) {
                return;
            }
            // The type and aim ID are read only for the status message, and showToast discards it.
            byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
            byte[] aimid = intent.getByteArrayExtra("aimid");
            String barcodeStr = new String(barcode, 0, barcodeLen);

            showToast("Scanned barcodeType: " + barcodeType + ", aimid: " + aimid + ", barcode: " + barcodeStr);

            scanSuccess(barcodeStr);
        }
    };

    /**
     * The body is empty, so every status message passed here has no visible effect.
     */
    private void showToast(String message) {
    }

    /**
     * The scanner is stopped before the receiver is unregistered. Both steps do nothing extra on
     * builds without IsHardware.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        showToast("Activity destroyed");
        stopScanning();
        if (BuildConfig.IsHardware) {
            unregisterReceiver(mScanReceiver);
        }
    }

    /**
     * Gives one character per reason code, in list order: "1" if selected, "0" if not. Example:
     * codes selected, not selected, selected give "101". When the list is null, the fixed string
     * of twenty "0" characters is returned.
     */
    public static String calculateReasonCodeString(ContactData contactData) {
        if (contactData.getReasonCodesList() == null) {
            return "00000000000000000000";
        }
        StringBuilder stringBuilder = new StringBuilder();
        ReasonCodeData[] reasonCodeDataList = contactData.getReasonCodesList();
        for (int i = 0; i < reasonCodeDataList.length; i++) {
            if (reasonCodeDataList[i].getIsSelected()) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Clears the scan count and the stored scans for the current venue only. uploadDataWithUrl
     * calls it only after the server has confirmed an upload of all stored scans.
     */
    void resetScannedData() {
        commonObj.setIntValue(Common.KEY_SCAN_COUNT + venueData.id, 0);
        commonObj.setStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id, "");
    }

    /**
     * Builds badge|date|time|reason codes|notes for currentContactData, which must be non-null and
     * have a scan time set. Example: badge 1234 with codes "010" and no notes gives
     * "1234|date|time|010|", with the date and time in Common's upload formats.
     */
    String getCurrentDataToUpload() {
        StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(currentContactData.getBadge());
            stringBuilder.append("|");
            stringBuilder.append(Common.FORMAT_TO_UPLOAD_DATE.format(currentContactData.getScannedTime()));
            stringBuilder.append("|");
            stringBuilder.append(Common.FORMAT_TO_UPLOAD_TIME.format(currentContactData.getScannedTime()));
            stringBuilder.append("|");
            stringBuilder.append(calculateReasonCodeString(currentContactData));
            stringBuilder.append("|");
            if (currentContactData.getNotes() == null) {
                stringBuilder.append("");
            } else {
                stringBuilder.append(currentContactData.getNotes());
            }
        return stringBuilder.toString();
    }

    /**
     * Builds the same pipe-separated record as getCurrentDataToUpload, but for any contact passed
     * in. uploadDataOneByOne sends one of these records per request.
     */
    String getUploadDataForContact(ContactData contactData) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(contactData.getBadge());
        stringBuilder.append("|");
        stringBuilder.append(Common.FORMAT_TO_UPLOAD_DATE.format(contactData.getScannedTime()));
        stringBuilder.append("|");
        stringBuilder.append(Common.FORMAT_TO_UPLOAD_TIME.format(contactData.getScannedTime()));
        stringBuilder.append("|");
        stringBuilder.append(calculateReasonCodeString(contactData));
        stringBuilder.append("|");
        if (contactData.getNotes() == null) {
            stringBuilder.append("");
        } else {
            stringBuilder.append(contactData.getNotes());
        }
        return stringBuilder.toString();
    }

    /**
     * Joins every stored record with the separator character placed between records and never
     * after the last. Example: three records give two separators, and one record gives none.
     * Returns an empty string when nothing is stored, which uploadScannedData treats as "Scan a
     * badge to upload".
     */
    String getAllDataToUpload() {
        if (commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id).length() == 0) {
            return "";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            ContactData[] savedContactDataList = new Gson().fromJson(commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class);
            for (int i = 0; i < savedContactDataList.length; i++) {
                ContactData contactData = savedContactDataList[i];
                stringBuilder.append(contactData.getBadge());
                stringBuilder.append("|");
                stringBuilder.append(Common.FORMAT_TO_UPLOAD_DATE.format(contactData.getScannedTime()));
                stringBuilder.append("|");
                stringBuilder.append(Common.FORMAT_TO_UPLOAD_TIME.format(contactData.getScannedTime()));
                stringBuilder.append("|");
                stringBuilder.append(calculateReasonCodeString(contactData));
                stringBuilder.append("|");
                if (contactData.getNotes() == null) {
                    stringBuilder.append("");
                } else {
                    stringBuilder.append(contactData.getNotes());
                }
                if (savedContactDataList.length > 1 && i < savedContactDataList.length - 1) {
                    stringBuilder.append("\u02c6");
                }
            }
            return stringBuilder.toString();
        }
    }

    /**
     * The first line is the account ID as stored in accountIdString (URL-encoded), the venue short
     * name and the device code, each followed by "|". Then comes one record per line, with CRLF
     * between records and none after the last. Returns an empty string when nothing is stored.
     */
    String getDataInSDF() {
        if (commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id).length() == 0) {
            return "";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            ContactData[] savedContactDataList = new Gson().fromJson(commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class);
            stringBuilder.append(accountIdString);
            stringBuilder.append("|");
            stringBuilder.append(venueData.descshort);
            stringBuilder.append("|");
            stringBuilder.append(commonObj.getUniqueCode());
            stringBuilder.append("|");
            stringBuilder.append("\r\n");
            for (int i = 0; i < savedContactDataList.length; i++) {
                ContactData contactData = savedContactDataList[i];
                stringBuilder.append(contactData.getBadge());
                stringBuilder.append("|");
                stringBuilder.append(Common.FORMAT_TO_UPLOAD_DATE.format(contactData.getScannedTime()));
                stringBuilder.append("|");
                stringBuilder.append(Common.FORMAT_TO_UPLOAD_TIME.format(contactData.getScannedTime()));
                stringBuilder.append("|");
                stringBuilder.append(calculateReasonCodeString(contactData));
                stringBuilder.append("|");
                if (contactData.getNotes() == null) {
                    stringBuilder.append("");
                } else {
                    stringBuilder.append(contactData.getNotes());
                }
                if (savedContactDataList.length > 1 && i < savedContactDataList.length - 1) {
                    stringBuilder.append("\r\n");
                }
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Shared by every request that uploadDataOneByOne queues. Volley delivers replies on the main
     * thread, so the increments and the check in requestDone do not race.
     */
    int totalCount = 0;
    int successCount = 0, errorCount = 0;

    /**
     * Needs stored scans, a valid user and a network connection. It queues one request per stored
     * scan and sets totalCount first, so requestDone can tell when all have answered. It never
     * clears the stored scans. When a condition fails, the alert shown follows this order:
     * account, then empty list, then network.
     */
    void uploadDataOneByOne() {
        ContactData[] savedContactDataList = new Gson().fromJson(commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class);
        if (savedContactDataList != null && savedContactDataList.length > 0 && commonObj.getBooleanValue(Common.KEY_IS_USER_VALID) && commonObj.isNetworkAvailable()) {
            totalCount = savedContactDataList.length;
            successCount = 0;
            errorCount = 0;
            dialog.setMessage("Uploading data...");
            dialog.show();
            for (ContactData contactData : savedContactDataList) {
                String uploadData = getUploadDataForContact(contactData);
                if (uploadData.length() > 0) {
                    try {
                        // The whole record is URL-encoded, including the pipe separators and the
                        // notes, so it can go into the data query parameter.
                        uploadData = URLEncoder.encode(uploadData, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String encodedURL = Common.BASE_URL + "ltSaveScans?accountid=" + accountIdString + "&venue=" + Uri.encode(venueData.descshort) + "&machineid=" + commonObj.getUniqueCode() + "&data=" + uploadData;
                    Common.LOG(encodedURL);
                    requestQueue.add(uploadDataWithUrlCounted(encodedURL));
                }
            }
        } else {
            if (!commonObj.getBooleanValue(Common.KEY_IS_USER_VALID)) {
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Please validate your account");
            } else if (savedContactDataList == null || savedContactDataList.length == 0) {
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Scan a badge to upload");
            } else if (!commonObj.isNetworkAvailable()) {
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Could not connect to internet, Please check your connection.");
            }
        }
    }

    /**
     * Defaults to a silent upload of every stored scan. Because clearOnSuccess follows from
     * uploading all scans, a confirmed upload here clears them.
     */
    void uploadScannedData(Boolean show) {
        uploadScannedData(show, false);
    }

    /**
     * show controls every bit of user feedback: the spinner, the alerts and the backup offer.
     * Callers pass false for background uploads after a scan, so those fail silently.
     * uploadCurrentData selects the current contact alone instead of every stored scan; an upload
     * of every stored scan clears them once the server has saved them.
     */
    void uploadScannedData(Boolean show, boolean uploadCurrentData) {

        String uploadData;
        if (uploadCurrentData) {
            uploadData = getCurrentDataToUpload();
        } else {
            uploadData = getAllDataToUpload();
        }

        Common.LOG(uploadData);
        // When the user is not valid, that message takes precedence over the empty-data message,
        // and both appear only when show is true.
        if (uploadData.length() > 0 && commonObj.getBooleanValue(Common.KEY_IS_USER_VALID)) {
            try {
                uploadData = URLEncoder.encode(uploadData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (commonObj.isNetworkAvailable()) {
                String encodedURL = Common.BASE_URL + "ltSaveScans?accountid=" + accountIdString + "&venue=" + Uri.encode(venueData.descshort) + "&machineid=" + commonObj.getUniqueCode() + "&data=" + uploadData;
                Common.LOG(encodedURL);
                if (show)
                    loadingView.show();
                // clearOnSuccess is true only for an upload of all scans. Clearing storage after a
                // single-contact upload would drop scans the server has never received.
                requestQueue.add(uploadDataWithUrl(encodedURL, show, !uploadCurrentData));
            } else {
                if (show)
                    commonObj.showAlertDialog(Common.ALERT_HEADING, "Could not connect to internet, Please check your connection.");
            }
        } else {
            if (!commonObj.getBooleanValue(Common.KEY_IS_USER_VALID)) {
                if (show)
                    commonObj.showAlertDialog(Common.ALERT_HEADING, "Please validate your account");
            } else {
                if (show)
                    commonObj.showAlertDialog(Common.ALERT_HEADING, "Scan a badge to upload");
            }
        }
    }

    /**
     * Success means the field ltSaveScansResult equals "true", ignoring case. Any other value, or
     * a missing field, keeps the stored scans. The loading view is hidden on every path, even when
     * show was false and it was never shown.
     */
    public JsonObjectRequest uploadDataWithUrl(String encodedURL, final boolean show, final boolean clearOnSuccess) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, encodedURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("ltSaveScansResult").equalsIgnoreCase("true")) {
                                if (clearOnSuccess)
                                    resetScannedData();
                                if (show)
                                    commonObj.showAlertDialog(Common.ALERT_HEADING, "Upload Done!");
                            } else {
                                if (show)
                                    commonObj.showAlertDialog(Common.ALERT_HEADING, "There is some problem in uploading data.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        loadingView.hide();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.hide();
                // Only a visible upload offers the email backup. Background failures leave the
                // scans stored for a later full upload.
                if (show) {
                    commonObj.showAlertDialog(Common.ALERT_HEADING, "There is some problem in uploading data.");
                    showShareDataDialog();
                }
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    /**
     * Each reply counts exactly once, as a success or an error; an unreadable reply counts as an
     * error. It then checks for completion. Stored scans are never cleared here.
     */
    public JsonObjectRequest uploadDataWithUrlCounted(String encodedURL) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, encodedURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("ltSaveScansResult").equalsIgnoreCase("true")) {
                                successCount++;
                            } else {
                                errorCount++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorCount++;
                        }
                        requestDone();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                errorCount++;
                requestDone();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    /**
     * Shows the summary only when the number of answered requests reaches totalCount. Example:
     * with 5 scans, 4 successes and 1 failure, the text reads "4 success and 1 failures" and an
     * Email button is offered. When all 5 succeed, only Ok is shown.
     */
    void requestDone() {
        if (errorCount + successCount == totalCount) {
            dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Upload Done");
            builder.setMessage("Upload done with " + successCount + " success and " + errorCount + " failures");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            if (successCount != totalCount) {
                builder.setNegativeButton("Email", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shareDataUsingEmail();
                    }
                });
            }
            builder.show();
        }
    }

    /**
     * Offered after a failed visible upload. Yes sends the same backup email as the menu option,
     * and No only closes the dialog.
     */
    private void showShareDataDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(Common.ALERT_HEADING);
        dialog.setMessage("Failure to Upload to Server, Create Backup File?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                shareDataUsingEmail();
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * The email body holds three forms of the same stored scans: the full ltSaveScans request URL
     * with all records encoded, the raw stored JSON array, and the SDF text from getDataInSDF.
     * When no scans are stored, a toast is shown and no email is sent.
     */
    private void shareDataUsingEmail() {
        String dataString = commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA + venueData.id);
        if (dataString.length() == 0) {
            commonObj.showShortToast("No data to share");
        } else {
            String uploadData = getAllDataToUpload();
            try {
                uploadData = URLEncoder.encode(uploadData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String url = Common.BASE_URL + "ltSaveScans?accountid=" + accountIdString + "&venue=" + Uri.encode(venueData.descshort) + "&machineid=" + commonObj.getUniqueCode() + "&data=" + uploadData;

            String sdfString = getDataInSDF();
            commonObj.sendEmail("backup@mail.example", "LeadTraxData", "Hi,\n\nBelow is the data url\n\n" + url +
                    "\n\n----------------------\n\nBelow is data in JSON format\n\n" + dataString +
                    "\n\n----------------------\n\nBelow is data in SDF format\n\n" + sdfString);
        }
    }
}
