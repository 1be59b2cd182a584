/*
 * Resolves a single location for an activity, starting from the last known fix. A fix younger than
 * maxAgeMillis is reported right away; otherwise the location settings are checked for one-second
 * high-accuracy updates, LocationSuccessListener starts them, and LocationUpdateCallback reports
 * the first result. A settings failure either shows the system resolution dialog or reports null.
 * A 7-second timer then ends the attempt.
 */
package net.melronex.ordernow.api;

import android.content.IntentSender;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

import net.melronex.ordernow.ui.scenes.BaseActivity;

class LocationFetchTask implements OnSuccessListener<Location>
{
  final OrderManager orderManager;
  final long maxAgeMillis;
  final BaseActivity activity;
  final int requestId;

  LocationFetchTask(OrderManager orderManager, long maxAgeMillis, BaseActivity activity, int requestId)
  {
    this.orderManager = orderManager;
    this.maxAgeMillis = maxAgeMillis;
    this.activity = activity;
    this.requestId = requestId;
  }

  @Override
  public void onSuccess(Location lastLoc)
  {
    // the last known location is used if it is recent enough (a maximum age of 0 accepts any age)
    if (lastLoc != null && maxAgeMillis >= 0
        && (maxAgeMillis == 0 || lastLoc.getTime() + maxAgeMillis > new Date().getTime()))
    {
      // Example: with maxAgeMillis 60000, a fix taken 30 s ago passes because its time plus 60 s
      // is later than now; a negative maxAgeMillis always skips the stored fix.
      orderManager.notifyLocation(activity, lastLoc);
      return;
    }

    // Settings are checked for this same request, so the updates started later match what the user
    // was asked to allow.
    final LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setInterval(1000);
    locationRequest.setFastestInterval(1000);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();
    locationSettingsRequestBuilder.addLocationRequest(locationRequest);

    Task<LocationSettingsResponse> locationSettings = LocationServices.getSettingsClient(activity).checkLocationSettings(locationSettingsRequestBuilder.build());
    final LocationSuccessListener successListener = new LocationSuccessListener(this, locationRequest);
    locationSettings.addOnSuccessListener(activity, successListener);
    // The listeners are tied to the activity, so they are dropped if it stops before the check
    // ends.
    locationSettings.addOnFailureListener(activity, e -> {
      // The activity receives the dialog's outcome under request code 16345.
      if (e instanceof ResolvableApiException)
      {
        // let the user change the location settings
        try
        {
          ((ResolvableApiException) e).startResolutionForResult(activity, 16345);
        }
        catch (IntentSender.SendIntentException se)
        {
          // If the dialog cannot be started, the fetch ends with a null location.
          orderManager.notifyLocation(activity, null);
        }
      }
      else
      {
        orderManager.notifyLocation(activity, null);
      }
    });

    // stop the updates after the timeout, and give up if this request is still the current one
    new Handler().postDelayed(() -> {
      // The timer runs even when a location already arrived; updateCallback is null only when the
      // settings check never succeeded.
      if (successListener.updateCallback != null)
        orderManager.locationClient.removeLocationUpdates(successListener.updateCallback);
      if (requestId == orderManager.locationRequestCount)
        orderManager.notifyLocation(activity, null);
    }, 7000);
  }
}
