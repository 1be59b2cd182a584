/*
 * Runs once the location settings allow the request: it creates the update callback, keeps it in
 * updateCallback so the fetch task's timeout can remove it, and asks the shared location client
 * for updates.
 */
package net.melronex.ordernow.api;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

class LocationSuccessListener implements OnSuccessListener<LocationSettingsResponse>
{
  final LocationFetchTask task;
  final LocationRequest request;
  /**
   * Null until the settings check succeeds.
   */
  LocationUpdateCallback updateCallback;

  LocationSuccessListener(LocationFetchTask task, LocationRequest request)
  {
    this.task = task;
    this.request = request;
  }

  @Override
  public void onSuccess(LocationSettingsResponse response)
  {
    updateCallback = new LocationUpdateCallback(this);
    task.orderManager.locationClient.requestLocationUpdates(request, updateCallback, null);
  }
}
