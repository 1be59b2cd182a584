// Stands in for Firebase's instance id service, which needs Google Play services and Google's servers:
// the token step answers at once with a token made on this device.
package host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static FirebaseInstanceId instance;
    /**
     * The id, and so the token, is new on each run, while a real instance id lasts across
     * restarts.
     */
    private final String id = UUID.randomUUID().toString();

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() throws InstantiationException {
        if (instance == null) {
            // The real constructor wants an initialized FirebaseApp; this instance only carries the shadow.
            instance = (FirebaseInstanceId) unsafe().allocateInstance(FirebaseInstanceId.class);
            ReflectionHelpers.setField(instance, "__robo_data__", new ShadowFirebaseInstanceId());
        }
        return instance;
    }

    private static sun.misc.Unsafe unsafe() {
        try {
            java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (sun.misc.Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return "device-" + id;
            }
        });
    }
}
