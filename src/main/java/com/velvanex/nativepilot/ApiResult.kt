/*
 * Represents success carrying a value, or failure carrying message and status.
 */
package com.velvanex.nativepilot

sealed class ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>()
    data class Error(val message: String, val status: Int = 0) : ApiResult<Nothing>()
}
