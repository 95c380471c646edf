/*
 * Serializable contact data for an important caller: display name, phone number, and an image path
 * that is an empty string until set.
 */
package com.dradetro.familyfriendslocator.model;

import java.io.Serializable;

public class ImportentCaller implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored instances readable after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = 4527331123011859657L;
	
	String mDisplayName;
	String mPhoneNumber;
	String mImagePath = "";
	
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplyName() {
		return mDisplayName;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}
	
	public String getImagePath() {
		return mImagePath;
	}
}
