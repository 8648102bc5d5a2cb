/*
 * Holds one attendee record as plain fields with getters and setters. Gson maps each private field
 * to a JSON key of the same name, and the tests look for stored keys such as "badge" and "notes",
 * so renaming a field changes both the stored and the shared JSON. Gson leaves any field missing
 * from the JSON at its default, so the scan-only fields read back as null for a contact that was
 * never scanned.
 */
package com.calverel.datamodels;

import java.util.Date;

/**
 * One attendee of the venue's contact list; a scanned one also carries its scan time, notes and
 * reason codes. Read and written by Gson.
 */
public class ContactData {

	private String badge;
	private String first;
	private String last;
	private String address1;
	private String city;
	private String state;
	private String notes;
	private Date scannedTime;
	/**
	 * The array is kept and returned as is, with no copy. Changing an element's isSelected through
	 * getReasonCodesList therefore changes this contact directly.
	 */
	private ReasonCodeData[] reasonCodesList;

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getLast() {
		return last;
	}

	public void setLast(String last) {
		this.last = last;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Date getScannedTime() {
		return scannedTime;
	}

	public void setScannedTime(Date scannedTime) {
		this.scannedTime = scannedTime;
	}

	public ReasonCodeData[] getReasonCodesList() {
		return reasonCodesList;
	}

	public void setReasonCodesList(ReasonCodeData[] reasonCodesList) {
		this.reasonCodesList = reasonCodesList;
	}
}
