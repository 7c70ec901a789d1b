/*
 * Starts a location lookup through MyLocation for the given context, and declares Callback, a
 * two-method interface for reporting a check-in location test as success or failure.
 */
package com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers;

import android.content.Context;
import android.location.Location;

import com.zalrevio.app.MyLocation;

public class CheckinLocationTest {

	public static void testForLocation(Context _context, final Callback _callback) {

        MyLocation myLocation = new MyLocation();
        myLocation.getLocation(_context, new MyLocation.LocationResult() {
			@Override
			public void gotLocation(final Location location) {
			}
		});
	}

	public interface Callback {
		void onSuccess();
		void onFailure();
	}

}
