/*
 * Serializable record of a missed call from an important caller: the caller, a sent flag, and the
 * time the record was created.
 */
package com.dradetro.familyfriendslocator.model;

import java.io.Serializable;

public class ImportantCallerMissedCall implements Serializable {

	private static final long serialVersionUID = 2610779072267366549L;
	
	private ImportentCaller mImportentCaller;
	private boolean mWasSent = false;
	private long mTimeofMissedCall;
	
	public ImportantCallerMissedCall() {
		// The time is taken at construction, in milliseconds since the epoch, and is never passed
		// in.
		mTimeofMissedCall = System.currentTimeMillis();
	}
	
	public void setImportentCaller(ImportentCaller importantCaller) {
		mImportentCaller = importantCaller;
	}
	
	public ImportentCaller getImportentCaller() {
		return mImportentCaller;
	}
	
	public long getTimeFromMissedCall() {
		return mTimeofMissedCall;
	}
	
	public void setWasSent(boolean wasSent) {
		mWasSent = wasSent;
	}
	
	public boolean getWasSent() {
		return mWasSent;
	}
}
