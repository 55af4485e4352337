/*
 * Turns push intents and app resumes into Compose counter states that the UI can watch to open
 * alerts or important messages. It also sets up the high-importance notification channel on
 * Android O and later. Device registration fetches the Firebase messaging token, keeps it in
 * private preferences, and uploads it in the background with the session bearer token.
 */
package com.velvanex.nativepilot

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.mutableIntStateOf
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object JrPush {
    const val CHANNEL_ID = "jr_telecom_general"
    private const val PUSH_PREFS = "jr_native_push"
    private const val APP_VERSION = "0.8.11-native-pilot"
    /**
     * Counters rather than booleans, so a repeated event still changes the value and observers
     * react to every event.
     */
    val openAlertsSignal = mutableIntStateOf(0)
    val openImportantMessagesSignal = mutableIntStateOf(0)
    val resumeSignal = mutableIntStateOf(0)

    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val type = intent.getStringExtra("type")
        val openImportant = type == "jr_important_message"
        val openAlerts = intent.getBooleanExtra("jr_open_alerts", false) || type == "jr_alert"
        // An important-message type takes priority over any alert flag, and an intent matching
        // neither leaves every counter unchanged.
        when {
            openImportant -> openImportantMessagesSignal.intValue += 1
            openAlerts -> openAlertsSignal.intValue += 1
        }
    }

    fun notifyResume() {
        resumeSignal.intValue += 1
    }

    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Nex5",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Alertas, vencimientos y soporte Nex5"
        channel.enableVibration(true)
        // Creating a channel whose ID already exists keeps the user's settings; only its name and
        // description are updated.
        manager?.createNotificationChannel(channel)
    }

    fun registerDevice(context: Context, bearerToken: String) {
        // A failed task or a null token ends quietly, with nothing saved or uploaded.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val fcmToken = task.result ?: return@addOnCompleteListener
            saveToken(context, fcmToken)
            uploadToken(context, bearerToken, fcmToken)
        }
    }

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
    }

    fun uploadToken(context: Context, bearerToken: String, fcmToken: String) {
        // A new scope is made for each call and tied to no lifecycle, so the upload runs on IO
        // without blocking the Firebase callback.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            JrApi.registerPush(
                bearerToken,
                fcmToken,
                APP_VERSION,
                "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            )
        }
    }

    /**
     * Reads from the session preferences file rather than the push one, and returns null when no
     * session token is stored.
     */
    fun currentBearerToken(context: Context): String? {
        return context.getSharedPreferences("jr_native_session", Context.MODE_PRIVATE)
            .getString("token", null)
    }
}
