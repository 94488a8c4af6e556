package play;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the geofencing of Google Play services, a host program that isn't in the JVM.
 * The app uses the real client library (Geofence, GeofencingRequest, GeofencingEvent); only
 * LocationServices.getGeofencingClient is shadowed, to hand out a client that keeps the fences
 * it is given as the Play services process would (and refuses them without the location
 * permission). {@link #enter} and {@link #exit} deliver a transition as that process does: by
 * sending the app's PendingIntent, filled in with the extras GeofencingEvent.fromIntent reads.
 * Tests name it in @Config(shadows = ...).
 */
@Implements(LocationServices.class)
public class GeofencingStandIn {
    /** request id -> the fence, as registered by the app */
    private static final Map<String, Geofence> fences = new LinkedHashMap<>();
    private static PendingIntent target;

    private static final GeofencingClient CLIENT = new GeofencingClient() {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)));
            }
            for (Geofence fence : request.getGeofences()) fences.put(fence.getRequestId(), fence);
            // The last PendingIntent given gets every fence's transitions, unlike Play services,
            // which sends each fence's own intent.
            target = pendingIntent;
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent pendingIntent) {
            // Drops every fence whatever PendingIntent is passed; Play services removes only those
            // registered with it.
            fences.clear();
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            fences.keySet().removeAll(ids);
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return null; }
    };

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) { return CLIENT; }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Activity activity) { return CLIENT; }

    @Resetter
    public static void reset() {
        fences.clear();
        target = null;
    }

    /** The fences the app has registered, by request id. */
    public static Map<String, Geofence> fences() { return fences; }

    /** The device entered the fence: Play services sends the app's PendingIntent. */
    public static void enter(String id, Location where) throws PendingIntent.CanceledException {
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, id, where);
    }

    public static void exit(String id, Location where) throws PendingIntent.CanceledException {
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, id, where);
    }

    private static void transition(int transition, String id, Location where) throws PendingIntent.CanceledException {
        Geofence fence = fences.get(id);
        if (fence == null || target == null) throw new IllegalStateException("no geofence " + id + " registered");
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent extras = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
        target.send(RuntimeEnvironment.getApplication(), 0, extras);
    }
}
