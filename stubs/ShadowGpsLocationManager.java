/*
 * Stand-in for the device's GPS status service, not part of the app. Robolectric's LocationManager
 * shadow refuses the GpsStatus APIs above API 30, which real Android still serves to apps that
 * target 30 or lower, as this app does. This shadow keeps GpsStatus listeners and answers
 * getGpsStatus from the satellites of the last GnssStatus it was given, telling the listeners
 * GPS_EVENT_SATELLITE_STATUS.
 */
package stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
  private final List<GpsStatus.Listener> listeners = new ArrayList<>();
  private GnssStatus lastStatus = new GnssStatus.Builder().build();

  @Implementation
  @Override
  protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
    return true;
  }

  @Implementation
  @Override
  protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    listeners.remove(listener);
  }

  /**
   * The passed status and real time to first fix are ignored; Android refills the given object.
   */
  @Implementation
  protected GpsStatus getGpsStatus(GpsStatus status) {
    return GpsStatus.create(lastStatus, 0);
  }

  @Override
  public void simulateGnssStatus(GnssStatus status) {
    lastStatus = status;
    super.simulateGnssStatus(status);
    for (GpsStatus.Listener listener : new ArrayList<>(listeners)) {
      listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
  }
}
