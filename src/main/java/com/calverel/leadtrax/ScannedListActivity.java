/*
 * Lists the contacts stored for the current venue, showing each one's name and badge. The stored
 * array is read once in onCreate and backs both the adapter and the click handler. Tapping a row
 * opens DetailActivity with that contact serialized as JSON under KEY_SINGLE_SCANNED_CONTACT_DATA.
 */
package com.calverel.leadtrax;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.calverel.datamodels.ContactData;
import com.calverel.datamodels.VenueData;
import com.calverel.helperclasses.Common;
import com.google.gson.Gson;

import static com.calverel.helperclasses.Common.*;

public class ScannedListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView mScannedListView;
    private Common commonObj;

    private ItemsAdapter mScannedItemsAdapter;
    /**
     * Read only in onCreate in this class; its indexes match the list rows because the adapter
     * wraps this same array unsorted.
     */
    private ContactData[] mScannedContactData;
    private VenueData venueData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanned_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        commonObj = new Common(this);
        venueData = new Gson().fromJson(commonObj.getStringValue(KEY_VENUE_DATA), VenueData.class);
        // Same per-venue key that ReasonCodesActivity reads and writes.
        mScannedContactData = new Gson().fromJson(commonObj.getStringValue(KEY_SCANNED_CONTACT_DATA + venueData.id), ContactData[].class);

        // When nothing is stored, no adapter is set and no click listener is attached, so the
        // screen shows an empty list.
        if (mScannedContactData != null) {
            mScannedItemsAdapter = new ItemsAdapter(this, 0, mScannedContactData);
            mScannedListView = findViewById(R.id.scannedlist_listView);
            mScannedListView.setAdapter(mScannedItemsAdapter);

            mScannedListView.setOnItemClickListener(this);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, DetailActivity.class);
        // The whole contact is passed; ReasonCodesActivity, when it gets this key, looks the
        // contact up again by badge.
        intent.putExtra(KEY_SINGLE_SCANNED_CONTACT_DATA, new Gson().toJson(mScannedContactData[position], ContactData.class));
        startActivity(intent);
    }

    private class ViewHolder {
        TextView headingTextView;
        TextView descriptionTextView;
    }

    private class ItemsAdapter extends ArrayAdapter<ContactData> {
        ContactData[] list;

        /**
         * Resource 0 is passed because getView inflates row_scanned_list itself.
         */
        public ItemsAdapter(@NonNull Context context, int resource, @NonNull ContactData[] list) {
            super(context, resource, list);
            this.list = list;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, ViewGroup parent) {

            ViewHolder holder = new ViewHolder();

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_scanned_list, null);

                holder = new ViewHolder();
                holder.headingTextView = convertView.findViewById(R.id.scannedList_headingTextView);
                holder.descriptionTextView = convertView.findViewById(R.id.scannedList_descriptionTextView);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ContactData item = list[position];
            // String concatenation shows a null first or last name as the word "null".
            holder.headingTextView.setText(item.getFirst() + " " + item.getLast());
            holder.descriptionTextView.setText("Badge# " +item.getBadge());

            return convertView;
        }

    }
}
