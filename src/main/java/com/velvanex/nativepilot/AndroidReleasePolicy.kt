package com.velvanex.nativepilot

/**
 * Policy della versione Android. `requiresUpdate` confronta la build installata
 * con `latestVersionCode`.
 */
data class AndroidReleasePolicy(
    val latestVersionCode: Int,
    val minimumVersionCode: Int,
    val latestVersionName: String,
) {
    init {
        require(latestVersionCode > 0)
        require(minimumVersionCode in 0..latestVersionCode)
        require(latestVersionName.isNotBlank() && latestVersionName.length <= 40)
    }

    /**
     * Only latestVersionCode counts: with latest 42, installed 41 needs an update, 42 does not.
     */
    fun requiresUpdate(installedVersionCode: Int): Boolean =
        installedVersionCode < latestVersionCode
}
