/*
 * Publishes the app's version-gate status as a StateFlow starting at Checking. check() fetches the
 * release policy and maps it to Allowed, UpdateRequired or Unavailable. requireUpdate() can force
 * UpdateRequired at any moment and stops an earlier check from publishing over it.
 */
package com.velvanex.nativepilot

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Nex5VersionAccess {
    private val mutableState = MutableStateFlow(AppVersionStatus.Checking)
    val state: StateFlow<AppVersionStatus> = mutableState.asStateFlow()
    private val checkMutex = Mutex()

    // Bumped by requireUpdate() so that a check already in flight does not overwrite its state.
    private val rejectionGeneration = AtomicLong(0L)

    fun requireUpdate() {
        rejectionGeneration.incrementAndGet()
        mutableState.value = AppVersionStatus.UpdateRequired
    }

    /**
     * The mutex makes overlapping calls run one after another, each doing its own fetch.
     */
    suspend fun check() = checkMutex.withLock {
        val generation = rejectionGeneration.get()
        // An Allowed state stays visible during a re-check instead of flashing back to Checking.
        if (mutableState.value != AppVersionStatus.Allowed) {
            mutableState.value = AppVersionStatus.Checking
        }
        val status = when (val result = JrApi.androidReleasePolicy()) {
            is ApiResult.Success ->
                if (result.value.requiresUpdate(BuildConfig.VERSION_CODE)) {
                    AppVersionStatus.UpdateRequired
                } else {
                    AppVersionStatus.Allowed
                }
            is ApiResult.Error -> AppVersionStatus.Unavailable
        }
        // Example: generation 0 is read, requireUpdate() bumps it to 1 mid-fetch, 0 ≠ 1, so the
        // result is dropped.
        if (generation == rejectionGeneration.get()) mutableState.value = status
    }
}
