package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState

// Clears the pending renewal request once it has been handled for this service.
suspend fun servicesRenewalCheck(service: JrService, renewalToOpen: MutableState<String?>) {
    // Clears only when the pending key matches this service, so a request for another service
    // stays pending.
    if (renewalToOpen.value == service.serviceKey) renewalToOpen.value = null
}
