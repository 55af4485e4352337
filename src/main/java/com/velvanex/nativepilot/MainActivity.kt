package com.velvanex.nativepilot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    /**
     * Lets onResume tell the first resume after launch apart from later returns.
     */
    private var jrHasResumedOnce = false

    /**
     * Registered at construction, as the Activity Result API requires before the activity starts;
     * the outcome is not used.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* résultat ignoré */ }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // request.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Sans setIntent(), getIntent() garderait l'ancien intent.
        setIntent(intent)
        JrPush.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Le premier onResume est ignoré ; les suivants notifient JrPush.
        if (jrHasResumedOnce) JrPush.notifyResume() else jrHasResumedOnce = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Démarrage à froid : l'intent de lancement est transmis au push.
        JrPush.handleIntent(intent)
        JrPush.createChannel(this)
        askNotificationPermission()
        // Light styles request dark bar icons over a white bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                android.graphics.Color.WHITE,
                android.graphics.Color.WHITE,
            ),
            navigationBarStyle = SystemBarStyle.light(
                android.graphics.Color.WHITE,
                android.graphics.Color.BLACK,
            ),
        )
        setContent {
            JrNativeRoot()
        }
    }
}
