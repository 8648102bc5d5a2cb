/*
 * Shows the details of one event venue and lets the user pick which venue to work with. On start
 * it reuses a venue stored as JSON through Common. If none is stored, it asks the server for the
 * account's venues and lists their descriptions in a picker. The chosen venue is saved and
 * displayed, and a one-time fetch of reason codes follows. initializeData writes the venue fields
 * to the screen and to storage, and also reveals the login button that leads on to
 * ContactActivity. The refresh menu item repeats the venue fetch at any time.
 */
package com.calverel.leadtrax;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.calverel.datamodels.VenueData;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.LoadingView;
import com.calverel.helperclasses.VolleySingleton;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueActivity extends AppCompatActivity{

    private Common commonObj;
    private LoadingView loadingView;
    private RequestQueue requestQueue;
    private ImageLoader mImageLoader;

    /**
     * Currently chosen venue, set from stored JSON in onCreate or from the picker. The website
     * click handler reads it later, so it must be set before initializeData runs.
     */
    private VenueData venueData;
    /**
     * Venues from the latest fetch, in server order; the picker's index maps straight into this
     * list, and each fetch replaces it.
     */
    private ArrayList<VenueData> mVenueArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_venue);


        commonObj = new Common(this);
        loadingView = findViewById(R.id.loadingView);
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        mImageLoader = VolleySingleton.getInstance(this).getImageLoader();


        // A non-empty stored venue skips the network: after a venue was picked on an earlier
        // launch, the screen fills at once from storage.
        if(commonObj.getStringValue(Common.KEY_VENUE_DATA).length()>0) {

            venueData = new Gson().fromJson(commonObj.getStringValue(Common.KEY_VENUE_DATA), VenueData.class);
            initializeData();

        }else {

            getVenueData();
        }




        findViewById(R.id.privacy_policy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app.termly.io/document/privacy-policy/00000000-0000-0000-0000-000000000000")));
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            getVenueData();
        }
        // Returns true for every item, not only refresh, so any selection is reported as handled
        // here.
        return true;
    }

    public void getVenueData() {

        String accId = "";
        try {
            // The account id is URL-encoded so characters such as spaces or & keep the query
            // string intact; if encoding threw, accId would stay empty.
            accId = URLEncoder.encode(commonObj.getStringValue(Common.KEY_ACCOUNT_ID), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = Common.BASE_URL + "ltFetchVenues"
                + "?accountid=" + accId;

        Common.LOG(url);


        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject fetchVenuesResult = response.getJSONObject("ltFetchVenuesResult");

                    JSONArray items = fetchVenuesResult.getJSONArray("venueList");

                    mVenueArrayList = new ArrayList<VenueData>();

                    // A missing venueList or result object throws JSONException: no picker
                    // appears, an alert tells of the problem and the spinner is hidden below.
                    for (int i = 0; i < items.length(); i++) {
                        mVenueArrayList.add(new Gson().fromJson(items.get(i).toString(), VenueData.class));
                    }

                   showVenuesMenu();

                } catch (JSONException e) {
                    e.printStackTrace();
                    commonObj.showAlertDialog(Common.ALERT_HEADING, "There is some problem in fetching data.");
                }
                // Runs on success and on parse failure alike, so the spinner started in
                // getVenueData is hidden either way.
                loadingView.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.hide();

                commonObj.showShortToast("Some error occured!");
            }
        });
        // Uses the app's own socket timeout while keeping Volley's default retry count and backoff
        // multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Without a connection the request is never queued and the spinner is never shown, so no
        // callback is left to hide it.
        if (commonObj.isNetworkAvailable()) {
            loadingView.show();
            requestQueue.add(jsonRequest);
        } else {
            commonObj.showAlertDialog(Common.ALERT_HEADING, "Must have internet to load application");
        }
    }

    private void initializeData(){

        // Re-saves the venue so the next launch takes the cached path in onCreate; the dates and
        // short description are also stored under their own keys.
        commonObj.setStringValue(Common.KEY_VENUE_DATA, new Gson().toJson(venueData, VenueData.class));

        commonObj.setStringValue(Common.START_DATE, venueData.startdate);
        commonObj.setStringValue(Common.END_DATE, venueData.enddate);
        commonObj.setStringValue(Common.ID, venueData.descshort);

        ((TextView)findViewById(R.id.eventDescTextView)).setText(venueData.desc);
        ((TextView)findViewById(R.id.eventLocationTextView)).setText(venueData.location);
        ((TextView)findViewById(R.id.eventCityTextView)).setText(venueData.city);
        ((TextView)findViewById(R.id.eventTimeTextView)).setText(venueData.dat);
        ((TextView)findViewById(R.id.eventWebsiteTextView)).setText(venueData.website);

        findViewById(R.id.eventWebsiteTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(venueData.website.indexOf("http") >=0) {

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(venueData.website)));

                }else{

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://"+venueData.website)));
                }

            }
        });

        findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(VenueActivity.this, ContactActivity.class));
                // Finishing removes this screen from the back stack, so Back from the contact
                // screen does not return here.
                finish();
            }
        });

        Glide.with(this).load(venueData.background).into((ImageView)findViewById(R.id.eventbackgroundImageView));
        Glide.with(this).load(venueData.sponsor).into((ImageView)findViewById(R.id.eventSponsorImageView));
    }

    private void showVenuesMenu(){

        // Labels are the venues' desc values in list order, so position i in the dialog matches
        // mVenueArrayList index i; an empty list gives a dialog with no choices.
        String[] venueList = new String[mVenueArrayList.size()];

        for(int i=0;i<mVenueArrayList.size();i++){
            venueList[i] =mVenueArrayList.get(i).desc;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Venue");
        builder.setItems(venueList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                commonObj.setStringValue(Common.KEY_VENUE_DATA, new Gson().toJson(mVenueArrayList.get(which), VenueData.class));

                // The choice goes to storage first and is then read back, so venueData matches
                // what was saved.
                venueData = new Gson().fromJson(commonObj.getStringValue(Common.KEY_VENUE_DATA), VenueData.class);
                // The reason-code request runs asynchronously; initializeData fills the screen
                // without waiting for it.
                getReasonCodeData();
                initializeData();
            }
        });
        builder.show();
    }

    public void getReasonCodeData() {

        // Reason codes are fetched only while nothing is stored under their key; once a value
        // exists, later venue picks reuse it.
        if(commonObj.getStringValue(Common.KEY_REASON_CODE_DATA).length()>0) {

        }else{

            // appendQueryParameter encodes the account id itself, unlike the manual URLEncoder
            // step in getVenueData.
            String url = Uri.parse(Common.BASE_URL + "FetchReasons").buildUpon()
                    .appendQueryParameter("id", commonObj.getStringValue(Common.KEY_ACCOUNT_ID))
                    .build().toString();

            Common.LOG(url);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                    url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {

                        JSONObject fetchReasonsResults = response.getJSONObject("FetchReasonsResult");

                        // The whole FetchReasonsResult object is cached as JSON text; if that key
                        // is missing the call throws, nothing is stored and the next pick tries
                        // again.
                        commonObj.setStringValue(Common.KEY_REASON_CODE_DATA,fetchReasonsResults.toString());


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

                }
            });

            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // As in getVenueData, the spinner shows only when the request is actually queued.
            if (commonObj.isNetworkAvailable()) {
                loadingView.show();
                requestQueue.add(jsonRequest);
            } else {
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Could not connect to internet, Please check your connection.");
            }

        }
    }
}
