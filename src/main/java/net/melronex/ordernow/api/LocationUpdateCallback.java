/*
 * Receives location updates for one fetch and turns the first result into the fetch's answer.
 */
package net.melronex.ordernow.api;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

class LocationUpdateCallback extends LocationCallback
{
  final LocationSuccessListener listener;

  LocationUpdateCallback(LocationSuccessListener listener)
  {
    super();
    this.listener = listener;
  }

  @Override
  public void onLocationResult(LocationResult locationResult)
  {
    // a single update is enough
    listener.task.orderManager.locationClient.removeLocationUpdates(this);
    // An empty result list is reported as a null location.
    listener.task.orderManager.notifyLocation(listener.task.activity, locationResult.getLocations().size() > 0 ? locationResult.getLocations().get(0) : null);
  }
}
