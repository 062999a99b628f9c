/*
 * Fixed notification percentages, with 0 held for a user-defined value.
 */
package com.meltario.freeway.android;

public enum NotificationThreshold {

	HUNDRED_PERCENT(100), NINETY_PERCENT(90), FIFTY_PERCENT(50), USER_DEFINED(0);

	int percentage;
	NotificationThreshold(int percentage){
		this.percentage = percentage;
	}
	
	public int getPercentage(){
		return percentage;
	}
}
