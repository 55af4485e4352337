/*
 * Hosts the app's single activity and its Compose tree. The activity forwards launch intents, new
 * intents and resume events to JrPush, then NativeApp picks activation, startup animation,
 * loading, error or the tabbed shell from a token kept in SharedPreferences and the bootstrap
 * data. refresh is the one path here that loads bootstrap data; it toggles the loading and startup
 * flags and clears the stored token on HTTP 401. MainShell owns tab selection, the alerts and
 * important-message overlays and the exit dialog, and reacts to JrPush counters by opening
 * overlays or calling onRefresh.
 */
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
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.HeadsetMic
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wires push intents, the notification channel and permission, edge-to-edge system bars and the
 * Compose root.
 */
class MainActivity : ComponentActivity() {
    /**
     * False until the first onResume; it lives per instance, so a recreated activity skips its
     * first resume again.
     */
    private var jrHasResumedOnce = false

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; the grant result is not used, so a denial changes nothing here.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* résultat ignoré */ }

    /**
     * Asks for POST_NOTIFICATIONS on each onCreate, but only on API 33 and above, where this
     * runtime permission exists, and only while it is not yet granted.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Handles intents delivered to the already running instance, which onCreate does not see.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Sans setIntent(), getIntent() garderait l'ancien intent.
        setIntent(intent)
        JrPush.handleIntent(intent)
    }

    /**
     * The first resume directly follows onCreate, where NativeApp's token effect already starts a
     * load; MainShell refreshes whenever JrPush.resumeSignal changes to a positive value.
     */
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
        // Both bars use the light style over a white scrim; only the navigation bar's second scrim
        // differs, set to black.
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

/**
 * The app's root: theme, then the version gate, then the app.
 */
@Composable
fun JrNativeRoot() {
    Nex5Theme { AppVersionGate { NativeApp() } }
}

/**
 * Session state machine: the token comes from the jr_native_session preferences, and the when
 * below picks one screen from token, startupVisible, loading and data, in that order of priority.
 * nativeAppActivation and nativeAppLogout receive the MutableState holders themselves rather than
 * their values.
 */
@Composable
fun NativeApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("jr_native_session", Context.MODE_PRIVATE) }
    // Read from prefs only once; after that tokenState is what the UI follows, and refresh clears
    // both on a 401.
    val tokenState = remember { mutableStateOf(prefs.getString("token", null)) }
    var token by tokenState
    val dataState = remember { mutableStateOf<BootstrapData?>(null) }
    var data by dataState
    // Starts true when a stored token exists, so a cold launch does not render the error branch
    // before the effect below has run.
    var loading by remember { mutableStateOf(token != null) }
    val activationLoadingState = remember { mutableStateOf(false) }
    val activationLoading by activationLoadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Also starts true with a stored token, so the startup animation is the first screen shown
    // instead of appearing only once the effect launches.
    var startupVisible by remember { mutableStateOf(token != null) }
    var startupConnected by remember { mutableStateOf(false) }

    // Registers the device with JrPush for each new non-null token before loading; a null token
    // does nothing here.
    LaunchedEffect(token) {
        token?.let { currentToken ->
            JrPush.registerDevice(context, currentToken)
            // This effect re-runs only when the token changes. The startup animation runs only
            // when no data is loaded yet, as after launch with a stored token.
            refresh(scope, { token }, { token = it }, prefs, { startupVisible = it }, { startupConnected = it }, { loading = it }, { data = it }, { error = it }, startup = data == null)
        }
    }

    when {
        token == null -> ActivationScreen(
            loading = activationLoading,
            error = error,
            onActivate = { code ->
                scope.launch { nativeAppActivation(code, prefs, activationLoadingState, errorState, dataState, tokenState) }
            }
        )
        // Checked before loading, so the animation stays up through refresh's minimum display time
        // and its connected phase.
        startupVisible -> AnimatedStartupScreen()
        loading && data == null -> LoadingScreen()
        // Reached after a failed non-401 load with no data yet: the activation screen only shows
        // the error, and its activate callback does nothing.
        data == null -> ActivationScreen(false, error ?: "No se pudieron cargar los datos.") {}
        else -> {
            // The earlier branches leave token and data both non-null here, which the !! operators
            // rely on.
            Nex5CityBackdrop {
                MainShell(
                    data = data!!,
                    token = token!!,
                    isRefreshing = loading,
                    onRefresh = { refresh(scope, { token }, { token = it }, prefs, { startupVisible = it }, { startupConnected = it }, { loading = it }, { data = it }, { error = it }) },
                    onLogout = {
                        val currentToken = token
                        scope.launch { nativeAppLogout(currentToken, prefs, tokenState, dataState) }
                    }
                )
            }
        }
    }
}

/**
 * Loads bootstrap data for the current token in a new coroutine on scope and reports progress only
 * through the setters. With startup set, the animation stays visible for at least 3,600 ms from
 * the start and then shows the connected state for 2,400 ms: a bootstrap that takes 1,000 ms waits
 * 2,600 ms more, so the animation lasts 6,000 ms. A 401 ends the session; any other error keeps
 * existing data and only records the message.
 */
private fun refresh(
    scope: CoroutineScope,
    getToken: () -> String?,
    setToken: (String?) -> Unit,
    prefs: SharedPreferences,
    setStartupVisible: (Boolean) -> Unit,
    setStartupConnected: (Boolean) -> Unit,
    setLoading: (Boolean) -> Unit,
    setData: (BootstrapData?) -> Unit,
    setError: (String?) -> Unit,
    startup: Boolean = false
) {
    // Without a token nothing launches and no flag changes.
    val currentToken = getToken() ?: return
    scope.launch {
        // Taken before the request, so the minimum splash time includes the network call.
        val startedAt = System.currentTimeMillis()
        if (startup) {
            setStartupVisible(true)
            setStartupConnected(false)
        }
        setLoading(true)

        when (val result = JrApi.bootstrap(currentToken)) {
            is ApiResult.Success -> {
                // Keep the startup animation on screen for a minimum time
                if (startup) {
                    val elapsed = System.currentTimeMillis() - startedAt
                    val remainingSplash = 3_600L - elapsed
                    // A bootstrap slower than 3,600 ms leaves a zero or negative remainder and
                    // skips the wait.
                    if (remainingSplash > 0) delay(remainingSplash)
                }

                // Data is set before the connected phase, so the shell is ready behind the
                // animation when startupVisible turns false.
                setData(result.value)
                setError(null)

                if (startup) {
                    setStartupConnected(true)
                    delay(2_400L)
                    // startupVisible turns false before loading, so NativeApp moves straight from
                    // the animation to the shell with data already present.
                    setStartupVisible(false)
                    setLoading(false)
                } else {
                    setLoading(false)
                }
            }
            is ApiResult.Error -> {
                // HTTP 401 means the token is rejected: removing it from prefs and from state
                // sends NativeApp back to the activation screen, and a later launch starts without
                // a token.
                if (result.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    prefs.edit().remove("token").apply()
                    setToken(null)
                    setData(null)
                } else {
                    // Other failures keep the current token and data; with data already loaded the
                    // shell stays up and only the error state changes.
                    setError(result.message)
                }
                // The startup animation is hidden on every error, so NativeApp falls through to
                // activation or the error screen instead of waiting.
                if (startup) setStartupVisible(false)
                setLoading(false)
            }
        }
    }
}

/**
 * Tabbed shell over the bootstrap data: tab 0 Home, 1 Services, 2 Mi Router, 3 Support, 4 Account.
 * Important messages and alerts replace the whole scaffold while open, and important messages win
 * when both flags are set. renewalServiceKey and supportServiceKey carry a one-shot target into
 * the Services and Support tabs and are reset whenever the token changes or a tab is tapped.
 */
@Composable
private fun MainShell(
    data: BootstrapData,
    token: String,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onLogout: () -> Unit
) {
    var selectedTab by remember { mutableIntStateOf(0) }
    val shellScope = rememberCoroutineScope()
    // Keyed on token, so a different session starts without a pending renewal or support focus;
    // supportServiceKey below follows the same rule.
    var renewalServiceKey by remember(token) { mutableStateOf<String?>(null) }
    var supportServiceKey by remember(token) { mutableStateOf<String?>(null) }
    var showAlerts by remember { mutableStateOf(false) }
    var showImportantMessages by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }
    val currentActivity = LocalActivity.current
    // Back unwinds one layer per press in this order: exit dialog, important messages, alerts,
    // then any tab other than Home back to Home; only on Home with nothing open does it ask to
    // exit.
    BackHandler(enabled = true) {
        if (showExitDialog) showExitDialog = false
        else if (showImportantMessages) showImportantMessages = false
        else if (showAlerts) showAlerts = false
        else if (selectedTab != 0) { selectedTab = 0 }
        else showExitDialog = true
    }
    if (showExitDialog) {
        // Confirming finishes the activity; if LocalActivity is null, the dialog just closes.
        AlertDialog(onDismissRequest = { showExitDialog = false }, confirmButton = { TextButton({ showExitDialog = false; currentActivity?.finish() }) { Text("Salir") } }, dismissButton = { TextButton({ showExitDialog = false }) { Text("Cancelar") } }, title = { Text("Salir de la aplicación") }, text = { Text("¿Deseas salir de la aplicación?") })
    }
    // Reading intValue during composition subscribes MainShell to these JrPush counters, and each
    // new value re-keys the effects below.
    val pushOpenAlertsSignal = JrPush.openAlertsSignal.intValue
    val pushOpenImportantMessagesSignal = JrPush.openImportantMessagesSignal.intValue
    // Only positive values act, so a zero counter opens nothing; each overlay closes the other
    // before it opens.
    LaunchedEffect(pushOpenAlertsSignal) { if (pushOpenAlertsSignal > 0) { showImportantMessages = false; showAlerts = true } }
    LaunchedEffect(pushOpenImportantMessagesSignal) { if (pushOpenImportantMessagesSignal > 0) { showAlerts = false; showImportantMessages = true } }
    val resumeSignal = JrPush.resumeSignal.intValue
    // Refreshes the data each time the resume counter takes a new positive value; MainActivity
    // calls JrPush.notifyResume on every resume after the first.
    LaunchedEffect(resumeSignal) {
        if (resumeSignal > 0) onRefresh()
    }

    // Rendered instead of the scaffold, and the early return skips everything below, including the
    // tab bar; marking a message triggers onRefresh.
    if (showImportantMessages) {
        ImportantMessagesScreen(token = token, onBack = { showImportantMessages = false }, onMarked = onRefresh)
        return
    }
    if (showAlerts) {
        // The alert-click lambda returns whether it handled the alert: false when no renewal
        // target applies, true after jumping to Services.
        AlertsScreen(token = token, onBack = { showAlerts = false }, onAlertAction = onRefresh) { alert ->
            val serviceKeys = data.services.filter { service -> !service.billing?.options.isNullOrEmpty() }.map { it.serviceKey }.toSet()
            val targetServiceKey = nex5AlertRenewalServiceKey(alert.kind, alert.destination, serviceKeys)
            if (targetServiceKey == null) {
                false
            } else {
                if (!alert.isRead) {
                    // shellScope belongs to MainShell and outlives the alerts overlay closed a few
                    // lines below, so closing the overlay does not cancel this coroutine.
                    shellScope.launch { mainShellAlertRefresh(token, alert, onRefresh) }
                }
                // Hands the target to ServicesScreen as autoRenewalServiceKey and clears any
                // support focus before switching to tab 1.
                renewalServiceKey = targetServiceKey
                supportServiceKey = null
                selectedTab = 1
                showAlerts = false
                true
            }
        }
        return
    }
    Scaffold(containerColor = Color.Transparent, topBar = {
        JrBrandHeader {
            IconButton(onClick = { showAlerts = true }) {
                BadgedBox(badge = {
                    if (data.unreadAlerts > 0) {
                        Badge(containerColor = Nex5Orange, contentColor = Nex5Ink) {
                            // Counts above 99 show as 99+, so 150 unread gives 99+; a count of
                            // zero hides the badge.
                            Text(if (data.unreadAlerts > 99) "99+" else data.unreadAlerts.toString())
                        }
                    }
                }) {
                    Icon(Icons.Rounded.Notifications, contentDescription = "Alertas")
                }
            }
        }
    }, bottomBar = {
        NavigationBar(containerColor = Color.White.copy(alpha = .93f)) {
            // Tab indices follow this list's order and must match the when below; index 2 uses the
            // router drawable and index 3 shows the open ticket count. Tapping any tab, even the
            // current one, clears both one-shot focus keys.
            listOf("Inicio" to Icons.Rounded.Home, "Servicios" to Icons.AutoMirrored.Rounded.ViewList, "Mi Router" to Icons.Rounded.Wifi, "Soporte" to Icons.Rounded.HeadsetMic, "Cuenta" to Icons.Rounded.Person).forEachIndexed { index, item ->
                NavigationBarItem(selected = selectedTab == index, onClick = { supportServiceKey = null; renewalServiceKey = null; selectedTab = index }, icon = { BadgedBox(badge = { if (index == 3 && data.ticketCounts.open > 0) Badge { Text(data.ticketCounts.open.toString()) } }) { if (index == 2) Icon(painterResource(R.drawable.ic_nex5_router), item.first, Modifier.size(28.dp)) else Icon(item.second, item.first, Modifier.size(28.dp)) } }, label = { Text(item.first, style = JrType.caption) }, colors = JrNavigationColors())
            }
        }
    }) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).nex5TabFocus(selectedTab), contentAlignment = Alignment.TopStart) {
            when (selectedTab) {
                0 -> HomeScreen(data, isRefreshing, onRefresh)
                // Reporting an outage sets the support focus key and then switches to tab 3, so
                // Support opens on that service.
                1 -> ServicesScreen(
                    data = data,
                    token = token,
                    isRefreshing = isRefreshing,
                    onRefreshSubscription = onRefresh,
                    onInvoiceChanged = onRefresh,
                    onReportOutage = { key -> supportServiceKey = key; selectedTab = 3 },
                    autoRenewalServiceKey = renewalServiceKey
                )
                // Receives only the token, unlike the other tabs, which also take the bootstrap
                // data.
                2 -> RouterScreen(token)
                3 -> SupportScreen(data = data, token = token, onChanged = onRefresh, focusServiceKey = supportServiceKey)
                else -> AccountScreen(
                    data = data,
                    token = token,
                    onOpenImportantMessages = { showImportantMessages = true },
                    onDataChanged = onRefresh,
                    onLogout = onLogout
                )
            }
        }
    }
}
