package com.calverel.datamodels;

/**
 * One reason code (key "reasonN" and its text) and whether it is selected for a contact.
 */
public class ReasonCodeData {

	private String key;
	private String value;
	private boolean isSelected;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
