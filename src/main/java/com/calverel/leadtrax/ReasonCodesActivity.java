/*
 * Shows a checkable list of reason codes for one scanned contact and writes the chosen codes back
 * into that contact. On open, the list comes from the contact's stored codes, from the cached
 * reason list, or from the FetchReasons web call; refresh always goes to the web. Both load paths
 * build a new reasonCodesDataList and an ItemsAdapter over that same list, so a row tap that flips
 * a flag in the list shows up after notifyDataSetChanged. The done item copies the list into
 * mContactData, saves it in the per-venue contact store, tries to upload one pipe-separated
 * record, and closes the screen.
 */
package com.calverel.leadtrax;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import static com.calverel.helperclasses.Common.*;

public class ReasonCodesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView mReasonCodeListView;

    private ItemsAdapter mReasonCodeItemsAdapter;

    private Common commonObj;
    private RequestQueue requestQueue;

    private VenueData venueData;
    private LoadingView loadingView;

    /**
     * Backing list for the current adapter and the source for the done item; it stays null until a
     * load path has run.
     */
    private ArrayList<ReasonCodeData> reasonCodesDataList;

    /**
     * Null when no contact was passed or its badge is not found in the store; done and upload then
     * only show an alert.
     */
    private ContactData mContactData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reason_codes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        commonObj = new Common(this);
        loadingView = findViewById(R.id.loadingView);
        mReasonCodeListView = findViewById(R.id.reasonCode_listView);
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        // The venue id read here becomes part of the storage key that fetchSavedContactData and
        // saveData use.
        venueData = new Gson().fromJson(commonObj.getStringValue(KEY_VENUE_DATA), VenueData.class);

        // When opened for a contact, the stored copy (matched by badge) replaces the intent copy,
        // so earlier selections reappear. A contact with no stored codes gets the full, unselected
        // list instead; one that is no longer stored counts as no contact.
        if (getIntent().hasExtra(KEY_SINGLE_SCANNED_CONTACT_DATA)) {
            mContactData = new Gson().fromJson(getIntent().getStringExtra(KEY_SINGLE_SCANNED_CONTACT_DATA), ContactData.class);
            if (mContactData != null)
                mContactData = fetchSavedContactData(mContactData.getBadge());
            if (mContactData == null || mContactData.getReasonCodesList() == null) {
                getReasonCodeData(false);

            } else {
                setValuesFromArray(mContactData.getReasonCodesList());
            }
        } else {
            getReasonCodeData(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reason_code_activity, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_refresh:
                // A forced fetch skips the cache, and a successful reply rebuilds every row as
                // unselected, so ticks made on screen are dropped.
                getReasonCodeData(true);
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_done: {
                if (mContactData == null) {
                    commonObj.showAlertDialog(ALERT_HEADING, "Could not set reason code because no attendee badge displayed");
                } else {
                    // While the list is still null, for example because the fetch has not finished
                    // or has failed, done does nothing and the screen stays open.
                    if (reasonCodesDataList != null) {
                        // Saving comes before the upload call, so the stored contact keeps the
                        // chosen codes whatever the upload does.
                        mContactData.setReasonCodesList(reasonCodesDataList.toArray(new ReasonCodeData[reasonCodesDataList.size()]));
                        saveData(mContactData);
                        uploadScannedData();
                        finish();
                    }
                }
            }
            break;
        }


        return false;
    }

    /**
     * Stored contacts are kept per venue under KEY_SCANNED_CONTACT_DATA plus the venue id. The
     * badge match ignores case, the first match wins, and null means no match or nothing stored.
     */
    ContactData fetchSavedContactData(String badgeNumber) {
        ContactData[] savedArray = new Gson().fromJson(commonObj.getStringValue(KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class);

        for (int i = 0; savedArray != null && i < savedArray.length; i++) {
            if (savedArray[i].getBadge().equalsIgnoreCase(badgeNumber)) {
                return savedArray[i];
            }
        }
        return null;
    }

    /**
     * Replaces the first stored contact whose badge matches, ignoring case, and writes the whole
     * array back. A contact with no match is not added, and the unchanged array is written anyway.
     * WAS_UPDATED is set in both cases.
     */
    void saveData(ContactData contactData) {
        ContactData[] array = new Gson().fromJson(commonObj.getStringValue(KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class);

        for (int i = 0; i < array.length; i++) {
            if (array[i].getBadge().equalsIgnoreCase(contactData.getBadge())) {
                array[i] = contactData;
                break;
            }
        }
        commonObj.setStringValue(KEY_SCANNED_CONTACT_DATA + venueData.id, new Gson().toJson(array));
        commonObj.setBooleanValue(WAS_UPDATED, true);

    }

    /**
     * Uses the cached reason object unless forced is true or the cache is empty. Otherwise it
     * sends a GET to FetchReasons with the account id. The cache holds the inner
     * FetchReasonsResult object, which is the shape setValuesFromWeb reads, so both paths parse it
     * the same way.
     */
    public void getReasonCodeData(boolean forced) {
        if (commonObj.getStringValue(KEY_REASON_CODE_DATA).length() > 0 && !forced) {
            try {
                setValuesFromWeb(new JSONObject(commonObj.getStringValue(KEY_REASON_CODE_DATA)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // Uri.Builder encodes the account id in the query, unlike the hand-built upload URL.
        String url = Uri.parse(BASE_URL + "FetchReasons").buildUpon().
                appendQueryParameter("id", commonObj.getStringValue(KEY_ACCOUNT_ID))
                .build().toString();
        LOG(url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If the reply has no FetchReasonsResult, the throw skips both the cache write
                    // and the rebuild, but the loading view is still hidden below.
                    response = response.getJSONObject("FetchReasonsResult");
                    commonObj.setStringValue(KEY_REASON_CODE_DATA, response.toString());
                    setValuesFromWeb(response);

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
                commonObj.showAlertDialog(ALERT_HEADING, "There is some problem in fetching data.");
            }
        });
        // The same timeout and default retry settings are used for the upload request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Without a network the request is never queued, so the loading view is not shown and the
        // list keeps its old contents.
        if (commonObj.isNetworkAvailable()) {
            loadingView.show();
            requestQueue.add(jsonObjectRequest);
        } else
            commonObj.showAlertDialog(ALERT_HEADING, "Could not connect to internet, Please check your connection.");
    }

    /**
     * Turns each key and value of the reply into an unselected ReasonCodeData. Each entry is
     * inserted in numeric order, so JSON key order does not matter.
     */
    void setValuesFromWeb(JSONObject response) {
        // The list must be assigned before the loop, because getPositionToAdd reads it.
        reasonCodesDataList = new ArrayList<>();
        Iterator<String> keys = response.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            try {
                ReasonCodeData reasonCodeData = new ReasonCodeData();
                reasonCodeData.setKey(key);
                reasonCodeData.setValue(response.getString(key));
                reasonCodeData.setIsSelected(false);
                reasonCodesDataList.add(getPositionToAdd(reasonCodeData), reasonCodeData);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mReasonCodeItemsAdapter = new ItemsAdapter(this, 0, reasonCodesDataList);

        mReasonCodeListView.setAdapter(mReasonCodeItemsAdapter);

        mReasonCodeListView.setOnItemClickListener(this);
    }

    /**
     * Keeps the stored order and the stored selection flags; nothing is re-sorted here.
     */
    void setValuesFromArray(ReasonCodeData[] array) {
        reasonCodesDataList = new ArrayList<>();
        reasonCodesDataList.addAll(Arrays.asList(array));

        mReasonCodeItemsAdapter = new ItemsAdapter(this,0, reasonCodesDataList);
        mReasonCodeListView.setAdapter(mReasonCodeItemsAdapter);

        mReasonCodeListView.setOnItemClickListener(this);

    }

    // Keeps the list ordered by the number following "reason" in each key
    private int getPositionToAdd(ReasonCodeData newReasonCodeData) {
        int position=0;
        try {

            // Trace for a list of reason1 and reason5 with reason3 added: 3<1 fails, 3<5 holds, so
            // it returns 1. Adding reason9 ends the loop at size 2 and appends. Numeric compare
            // puts reason10 after reason2. An empty list returns 0 without parsing anything.
            for ( position = 0; position < reasonCodesDataList.size(); position++) {
                ReasonCodeData listedReasonCodeData = reasonCodesDataList.get(position);
                int number = Integer.valueOf(newReasonCodeData.getKey().replace("reason", ""));
                int listedNumber = Integer.valueOf(listedReasonCodeData.getKey().replace("reason", ""));
                if (number < listedNumber)
                    return position;
            }
        }catch (NumberFormatException ne){
            // This is also reached when an entry already in the list has a non-numeric key, so the
            // new entry goes to the front.
            return 0;
        }

        return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the flag on the shared list item; removing and re-adding it at the same index
        // keeps the order, and the notify call redraws the checkbox.
        ReasonCodeData data = reasonCodesDataList.get(position);
        data.setIsSelected(!data.getIsSelected());
        reasonCodesDataList.remove(position);
        reasonCodesDataList.add(position, data);
        mReasonCodeItemsAdapter.notifyDataSetChanged();
    }


    /**
     * Holds one row's views in the row's tag, so a recycled row skips the findViewById calls.
     */
    private class ViewHolder {
        CheckBox reasonCheckBox;
        TextView reasonTextView;
    }

    private class ItemsAdapter extends ArrayAdapter<ReasonCodeData> {
        ArrayList<ReasonCodeData> list;

        /**
         * Resource 0 is passed because getView inflates its own row layout; list is the same
         * object handed to the superclass.
         */
        public ItemsAdapter(@NonNull Context context, int resource, @NonNull ArrayList<ReasonCodeData> list) {
            super(context, resource, list);
            this.list = list;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, ViewGroup parent) {

            ViewHolder holder = new ViewHolder();

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_reason_codes_list, null);

                holder = new ViewHolder();
                holder.reasonTextView = convertView.findViewById(R.id.reasonCode_reasonTextView);
                holder.reasonCheckBox = convertView.findViewById(R.id.reasonCode_reasonCheckBox);
                // A non-clickable checkbox lets a tap reach the row and onItemClick, so the tick
                // always follows the data flag.
                holder.reasonCheckBox.setClickable(false);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReasonCodeData item = list.get(position);
            holder.reasonTextView.setText(item.getValue());
            holder.reasonCheckBox.setChecked(item.getIsSelected());

            return convertView;
        }
    }

    /**
     * Builds the contact's record and, when the user-valid flag is set, sends it to ltSaveScans as
     * a GET query together with the account, the venue short name and the machine code. The reply
     * is only used to hide the loading view.
     */
    void uploadScannedData() {
        if (mContactData == null)
            commonObj.showAlertDialog(ALERT_HEADING, "Scan a badge to upload");
        else {
            String dataToUpload = getDataToUpload();
            LOG(dataToUpload);
            if (dataToUpload.length() > 0 && (commonObj.getBooleanValue(KEY_IS_USER_VALID))) {

                // This local copy, re-read from storage, shadows the field of the same name.
                VenueData venueData = new Gson().fromJson(commonObj.getStringValue(KEY_VENUE_DATA), VenueData.class);

                try {
                    // UTF-8 support is required on every Java platform, so these catch blocks do
                    // not run in practice.
                    dataToUpload = URLEncoder.encode(dataToUpload, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String accountID = "";
                try {
                    accountID = URLEncoder.encode(commonObj.getStringValue(KEY_ACCOUNT_ID), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // String.valueOf turns a null short name into the text "null" before it is
                // encoded.
                String venue = String.valueOf(venueData.descshort);
                try {
                    venue = URLEncoder.encode(venue, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Account id, venue and data were URL-encoded above; the machine code is inserted
                // as returned.
                String url = BASE_URL + "ltSaveScans" +
                        "?accountid=" + accountID +
                        "&venue=" + venue +
                        "&machineid=" + commonObj.getUniqueCode() +
                        "&data=" + dataToUpload;
                LOG(url);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("ltSaveScansResult").equalsIgnoreCase("true")) {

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
                    }
                });

                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Unlike the reason fetch, a missing network skips the upload with no alert.
                if (commonObj.isNetworkAvailable()) {
                    loadingView.show();
                    requestQueue.add(jsonObjectRequest);
                }

            } else
              commonObj.getBooleanValue(KEY_IS_USER_VALID);
        }
    }

    /**
     * Record layout is badge|date|time|reason codes|notes, with null notes written as an empty
     * field. For example, badge A12 with no notes ends with a trailing "|".
     */
    String getDataToUpload() {
        StringBuilder dataToPost = new StringBuilder();

        dataToPost.append(mContactData.getBadge());
        dataToPost.append("|");
        dataToPost.append(FORMAT_TO_UPLOAD_DATE.format(mContactData.getScannedTime()));
        dataToPost.append("|");
        dataToPost.append(FORMAT_TO_UPLOAD_TIME.format(mContactData.getScannedTime()));
        dataToPost.append("|");
        // This reads mContactData, which at this point already holds the list set by the done
        // item.
        dataToPost.append(ContactActivity.calculateReasonCodeString(mContactData));
        dataToPost.append("|");
        if (mContactData.getNotes() == null)
            dataToPost.append("");
        else
            dataToPost.append(mContactData.getNotes());
        return dataToPost.toString();
    }

}
