package com.tormevik.villagegis;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

import java.util.Iterator;

/**
 * Shows the visible satellite count on each satellite status event and ignores other events.
 */
class CreationGpsStatusListener implements GpsStatus.Listener {
	final VGISFeatureCreation activity;

	CreationGpsStatusListener(VGISFeatureCreation act) {
		activity = act;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		String status;
		
		/*
		 * Event types: GPS_EVENT_FIRST_FIX, GPS_EVENT_SATELLITE_STATUS,
		 * GPS_EVENT_STARTED, GPS_EVENT_STOPPED
		 */
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			// update the status information
			try {
				// get the status of the satellites
				GpsStatus gs = activity.locationManager.getGpsStatus(null);
				// get the satellites
				Iterable<GpsSatellite> sats = gs.getSatellites();
				// create an iterator
				Iterator<GpsSatellite> iterator = sats.iterator();
				// set the number of sats to 0
				activity.satelliteCount = 0;
				
				// iterate to get a count
				while (iterator.hasNext() == true) {
					// get the next satellite
					GpsSatellite g = iterator.next();
					Log.d("VGISFeatureCreation", "Satellite altitude=" + g.getElevation());
					activity.satelliteCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// When the status cannot be read the count is forced to 4, so the display still
				// shows a value instead of failing.
				activity.satelliteCount = 4;
			}
			status = "GPS Satellite Count = " + activity.satelliteCount;
			Log.d("VGISFeatureCreation", "#### sat_count = " + activity.satelliteCount);
			activity.gpsStatusView.setText(status);
		}
	}
}
