// STAND-IN: Google Play services, which hands an app instance its Firebase Cloud Messaging token,
// is a host that can't be had here (without it getToken() fails with MISSING_INSTANCEID_SERVICE).
// This Robolectric shadow of FirebaseMessaging.getToken() hands out one token per run, so the
// app's own path (JrPush.registerDevice -> saveToken + uploadToken -> JrApi.registerPush) runs.
// Registered for every run in src/test/resources/robolectric.properties.
package nex5.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = FirebaseMessaging::class, isInAndroidSdk = false)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(TOKEN)

    companion object {
        val TOKEN = "standin-fcm-" + UUID.randomUUID()
    }
}
