/*
 * Profile screen where the user enters an account ID, web pin and email, checks them against the
 * remote API and records the profile. onCreate fills the fields and labels from values stored
 * through Common. The Done menu item runs validate and then uploadData; when the account check
 * answers true, saveProfileData sends a second request and closes the screen on success. The
 * shared loadingView is shown before each request is queued and hidden by whichever callback ends
 * the chain. The reset link clears the stored credentials and closes the screen, and the dimming
 * checkbox saves its state as soon as it is clicked.
 */
package com.calverel.leadtrax;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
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
import com.calverel.datamodels.VenueData;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.LoadingView;
import com.calverel.helperclasses.VolleySingleton;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**A page for user to add required information to connect with API*/
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Reads and writes the stored key values, and shows the dialogs, toasts and keyboard handling
     * used throughout this screen.
     */
    private Common commonObj;
    private LoadingView loadingView;
    /**
     * Taken from VolleySingleton, so every request in this class goes into one shared queue.
     */
    private RequestQueue requestQueue;
    /**
     * Parsed from stored JSON in onCreate; its id forms the contact-count key and its short
     * description is the venue sent by saveProfileData.
     */
    private VenueData venueData;

    /**
     * Used in three places: as the prefill when no email is stored, as the value put into a blank
     * email field by validate, and as the stored value after a reset.
     */
    public static final String DEFAULT_EMAIL = "user@mail.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        //To show back button in toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        commonObj = new Common(this);
        loadingView = findViewById(R.id.loadingView);
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        //If user credentials are valid then show ticked icon
        if(commonObj.getBooleanValue(Common.KEY_IS_USER_VALID)) findViewById(R.id.profile_tickMarkImage).setVisibility(View.VISIBLE);
        else findViewById(R.id.profile_tickMarkImage).setVisibility(View.INVISIBLE);

        //Prefilled data of user is resaved in edit-text
        ((EditText)findViewById(R.id.profile_emailEditText)).setText(commonObj.getStringValue(Common.KEY_EMAIL_ID, DEFAULT_EMAIL));
        ((EditText)findViewById(R.id.profile_accountIdEditText)).setText(commonObj.getStringValue(Common.KEY_ACCOUNT_ID));
        ((EditText)findViewById(R.id.profile_webPinEditText)).setText(commonObj.getStringValue(Common.KEY_WEB_PIN));

        findViewById(R.id.profile_resetTextView).setOnClickListener(this);

        //Only hardware builds arm the dim timer, so only they show its switch
        CheckBox dimmingCheckBox = findViewById(R.id.profile_dimmingCheckBox);
        dimmingCheckBox.setVisibility(BuildConfig.IsHardware ? View.VISIBLE : View.GONE);
        dimmingCheckBox.setChecked(commonObj.getBooleanValue(Common.KEY_IS_DIMMING_ENABLED));
        dimmingCheckBox.setOnClickListener(this);

        // Must be parsed before the contact-count lookup below, which reads venueData.id.
        venueData = new Gson().fromJson(commonObj.getStringValue(Common.KEY_VENUE_DATA), VenueData.class);

        //To show version name e.g. 0.1, 2.0.1
        try {
            // Flags value 0 asks only for the basic package info, which includes versionName.
            String version = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            ((TextView)findViewById(R.id.versionTextView)).setText("v"+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Contact lists are stored per user ID and venue, so the key appends both ids to the
        // prefix. If nothing parses, the count label keeps its layout text.
        String key = Common.KEY_CONTACT_DATA + commonObj.getStringValue(Common.ID) + venueData.id;
        ContactData[] contactData = new Gson().fromJson(commonObj.getStringValue(key), ContactData[].class);
        if(contactData != null) ((TextView)findViewById(R.id.totalContactsTextView)).setText("Count: " + contactData.length);

        // A code of any length other than 5 is replaced with "A" plus four digits. For example,
        // getRandom giving "0042" stores "A0042". Codes that are already valid survive later
        // launches unchanged.
        if(commonObj.getStringValue(Common.KEY_UNIQUE_CODE).length()!=5) commonObj.setStringValue(Common.KEY_UNIQUE_CODE, "A" + getRandom().substring(0,4));
        ((TextView)findViewById(R.id.ucodeTextView)).setText("Term #: " + commonObj.getStringValue(Common.KEY_UNIQUE_CODE));
    }

    //for inflating done menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the toolbar back arrow enabled in onCreate, and menu_done comes from the menu
        // inflated above.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_done:
                // uploadData runs only after every field passes validate, so the request never
                // carries an empty account ID or pin.
                if(validate()){
                    try {
                        uploadData();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return false;
    }

    //To validate user input
    boolean validate(){

        // Hides the keyboard first so the alert dialogs below are not covered by it.
        commonObj.hideKeyboard(findViewById(R.id.profile_accountIdEditText));

        if(!Common.validateString(((EditText)findViewById(R.id.profile_accountIdEditText)).getText().toString())){
            commonObj.showAlertDialog("Invalid", "Please enter Account ID");
            return false;
        }
        else if(!Common.validateString(((EditText)findViewById(R.id.profile_webPinEditText)).getText().toString())){
            commonObj.showAlertDialog("Invalid", "Please enter web pin");
            return false;
        }
        else if(((EditText)findViewById(R.id.profile_emailEditText)).getText().toString().trim().isEmpty()){
            ((EditText)findViewById(R.id.profile_emailEditText)).setText(DEFAULT_EMAIL);
        }

        // A blank or whitespace-only email was replaced by DEFAULT_EMAIL just above, so it reaches
        // this check as the default address instead of failing.
        if(!Common.validateEmail(((EditText)findViewById(R.id.profile_emailEditText)).getText().toString())){
            commonObj.showAlertDialog("Invalid", "Please enter valid email.");
            return false;
        }

        return true;
    }

    //To validate and send user details to be validated
    void uploadData() throws UnsupportedEncodingException {
        // All three values are trimmed before use, so the request and the stored values carry no
        // surrounding spaces.
        final String accountId = ((EditText)findViewById(R.id.profile_accountIdEditText)).getText().toString().trim();
        final String webPin = ((EditText)findViewById(R.id.profile_webPinEditText)).getText().toString().trim();
        final String emailId = ((EditText)findViewById(R.id.profile_emailEditText)).getText().toString().trim();

        String encodedAccount = URLEncoder.encode(accountId,"utf-8");
        String encodedPin = URLEncoder.encode(webPin,"utf-8");
        // Both values are URL-encoded so that characters such as & or spaces cannot break the
        // query string.
        String url = Common.BASE_URL + "ltAccountID?accountid="+ encodedAccount +"&pin="+encodedPin;
        //The pin is kept out of the log
        Common.LOG(Common.BASE_URL + "ltAccountID?accountid="+ encodedAccount);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The entered values are stored before the result is inspected, so
                        // rejected credentials still refill the fields the next time the screen
                        // opens.
                        commonObj.setStringValue(Common.KEY_EMAIL_ID, emailId);
                        commonObj.setStringValue(Common.KEY_ACCOUNT_ID, accountId);
                        commonObj.setStringValue(Common.KEY_WEB_PIN, webPin);

                        // Only the exact string "true" counts as success; any other value takes
                        // the rejection branch.
                        if(response.getString("ltAccountIDResult").equals("true")){
                            commonObj.setBooleanValue(Common.KEY_IS_USER_VALID,true);
                            findViewById(R.id.profile_tickMarkImage).setVisibility(View.VISIBLE);
                            // The loading view stays shown here because saveProfileData shows it
                            // again and hides it when its own request ends or cannot be sent.
                            saveProfileData();
                        }
                        else {
                            commonObj.showAlertDialog(Common.ALERT_HEADING,"Please input correct credentials.");
                            commonObj.setBooleanValue(Common.KEY_IS_USER_VALID,false);
                            findViewById(R.id.profile_tickMarkImage).setVisibility(View.INVISIBLE);
                            loadingView.hide();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        commonObj.showAlertDialog(Common.ALERT_HEADING,"There is some problem in validating account.");
                        loadingView.hide();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    loadingView.hide();
                }
            }
        );
        // Uses Common's timeout together with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                Common.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // When there is no network, the loading view is never shown and the request is never
        // queued, so no callback runs.
        if(commonObj.isNetworkAvailable()){
            loadingView.show();
            requestQueue.add(jsonObjectRequest);
        }
        else commonObj.showAlertDialog(Common.ALERT_HEADING,"Could not connect to internet, Please check your connection.");

    }

    //To save user profile
    void saveProfileData(){

        // Stays "0" in the URL if the package lookup fails.
        String versionName = "0";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Stay empty in the URL if encoding throws.
        String accountId = "";
        String email = "";
        try {
            accountId = URLEncoder.encode(commonObj.getStringValue(Common.KEY_ACCOUNT_ID),"utf-8");
            email = URLEncoder.encode(commonObj.getStringValue(Common.KEY_EMAIL_ID),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The venue goes through Uri.encode while the other values use URLEncoder, so a space in
        // the venue becomes %20 rather than +.
        String url = Common.BASE_URL + "ltSaveProfile?venue="+Uri.encode(venueData.getDescshort())+"&machineid="+commonObj.getUniqueCode() +
                "&accountid="+ accountId +"&email="+ email
                + "&devicetype=Android&version="+versionName;
        Common.LOG(url);

        JsonObjectRequest accountDetailsReq = new JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A successful reply closes the screen whatever its body contains.
                    finish();
                    loadingView.hide();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    loadingView.hide();
                }
            }
        );

        accountDetailsReq.setRetryPolicy(new DefaultRetryPolicy(
                Common.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        if(commonObj.isNetworkAvailable()){
            loadingView.show();
            requestQueue.add(accountDetailsReq);
        }
        else {
            // uploadData showed the loading view before calling this method, so the view must be
            // hidden here when no request is sent.
            loadingView.hide();
            commonObj.showAlertDialog(Common.ALERT_HEADING,"Could not connect to internet, Please check your connection.");
        }

    }

    //To reset values to default
    void resetToDefault(){
        // Only the credentials and the valid flag are reset. The dimming setting and the unique
        // code keep their stored values.
        commonObj.setBooleanValue(Common.KEY_IS_USER_VALID, false);
        commonObj.setStringValue(Common.KEY_EMAIL_ID, DEFAULT_EMAIL);
        commonObj.setStringValue(Common.KEY_ACCOUNT_ID, "");
        commonObj.setStringValue(Common.KEY_WEB_PIN, "");

        // Hides the tick to match the cleared valid flag. The edit fields are left as they are
        // because the screen closes right after.
        findViewById(R.id.profile_tickMarkImage).setVisibility(View.INVISIBLE);
        // A toast, unlike an alert, stays on screen after the screen closes below.
        commonObj.showShortToast("Account is reset.");

        finish();
    }

    //Fetch all the reason codes value
    public void getReasonCodeData() {

        String url = Common.BASE_URL + "FetchReasons?id=" + commonObj.getStringValue(Common.KEY_ACCOUNT_ID);
        Common.LOG(url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // Only the FetchReasonsResult object is kept, stored as a JSON string
                        // under KEY_REASON_CODE_DATA.
                        JSONObject jsonObject = response.getJSONObject("FetchReasonsResult");
                        commonObj.setStringValue(Common.KEY_REASON_CODE_DATA,jsonObject.toString());

                    } catch (JSONException e) {
                        // On a parse failure the value stored earlier is left unchanged, but the
                        // loading view is still hidden below.
                        e.printStackTrace();
                    }
                    loadingView.hide();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    loadingView.hide();
                    commonObj.showAlertDialog(Common.ALERT_HEADING,"There is some problem in fetching data.");

                }
            }
        );
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                Common.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if(commonObj.isNetworkAvailable()){
            loadingView.show();
            requestQueue.add(jsonObjectRequest);
        }
        else commonObj.showAlertDialog(Common.ALERT_HEADING,"Could not connect to internet, Please check your connection.");
    }

    //To perform action on click event
    @Override
    public void onClick(View v) {
        // Both views register this activity as their click listener in onCreate, so the view id
        // tells which action to take.
        switch (v.getId()){
            case R.id.profile_resetTextView:
                resetToDefault();
                break;
            case R.id.profile_dimmingCheckBox:
                // The box toggles before its click listener runs, so isChecked already holds the
                // new state. It is saved right away, without waiting for Done.
                commonObj.setBooleanValue(Common.KEY_IS_DIMMING_ENABLED, ((CheckBox)v).isChecked());
                break;
        }
    }

    String getRandom(){
        // nextInt(9999) gives 0 to 9998, and %04d pads to four digits, so the result is always
        // exactly four characters. For example, 7 gives "0007" and 9998 gives "9998".
        return String.format("%04d", new Random().nextInt(9999));
    }
}
