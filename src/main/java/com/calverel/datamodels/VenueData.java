package com.calverel.datamodels;

/**
 * One venue of the ltFetchVenues list, read and written by Gson.
 */
public class VenueData {

	public String id;
	public String desc;
	public String descshort;
	public String location;
	public String city;
	public String dat;
	public String website;
	public String background;
	public String sponsor;
	public String startdate;
	public String enddate;

	public String getDescshort() {
		return descshort;
	}
}
