/*
 * Four states that an app version check can report, from a pending check through to unavailable.
 */
package com.velvanex.nativepilot

enum class AppVersionStatus {
    Checking,
    Allowed,
    UpdateRequired,
    Unavailable,
}
