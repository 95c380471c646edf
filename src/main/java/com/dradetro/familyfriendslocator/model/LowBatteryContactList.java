/*
 * Serializable record of a low-battery alert: the contacts to notify, whether it was sent, and the
 * battery level.
 */
package com.dradetro.familyfriendslocator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LowBatteryContactList implements Serializable {

	private static final long serialVersionUID = -5555556810591594986L;
	
	private List<ImportentCaller> mImportantCallers = new ArrayList<ImportentCaller>();
	private boolean wasSent = false;
	private int batteryLevel;
	
	public List<ImportentCaller> getImportantCallers() {
		// Returns the held list itself, so changes made by the caller change this object.
		return mImportantCallers;
	}
	
	public void setImportantCallers(List<ImportentCaller> importantCallers) {
		this.mImportantCallers = importantCallers;
	}

	public boolean getWasSent() {
		return wasSent;
	}

	public void setWasSent(boolean wasSent) {
		this.wasSent = wasSent;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(float batteryLevel) {
		// Rounds to the nearest int, with halves going up: 14.5 gives 15 and 14.4 gives 14.
		this.batteryLevel = Math.round(batteryLevel);
	}
}
