/*
 * Listens for GPS fixes and passes on only those at least as accurate as the best one seen since
 * the last start. The callback is given at construction; start then begins updates and stop ends
 * them. start does nothing without fine-location permission.
 */
package quarorex.PET;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GPS {
	OnBetterLocation mEvent;
	LocationManager mLocationManager;
	LocationListener mLocationListener;
	private double mAccuracy;

	public interface OnBetterLocation {
		public void onLocation(Location location);
	}

	public GPS(OnBetterLocation event) {
		Assert.assertNotNull(event);
		mEvent = event;
		mLocationManager = (LocationManager)PETApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new myLocationlistener();
	}

	public void start() {
		if (!PermissionManager.granted(Manifest.permission.ACCESS_FINE_LOCATION))
			return;
		// Resetting the best radius lets the first fix through after every start.
		mAccuracy = Double.MAX_VALUE;
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
	}

	public void stop() {
		mLocationManager.removeUpdates(mLocationListener);
	}

	private class myLocationlistener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				// A fix without an accuracy value is always passed on and leaves the best radius
				// unchanged.
				if (location.hasAccuracy()) {
					double acc = location.getAccuracy();
					// A smaller radius is better: for fixes of 20 m, 30 m, then 15 m, the 30 m one
					// is dropped and the other two are passed on.
					if (acc <= mAccuracy) {
						mAccuracy = acc;
					} else
						return;
				}
				mEvent.onLocation(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
