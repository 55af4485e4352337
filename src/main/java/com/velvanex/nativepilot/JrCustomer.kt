/*
 * A customer's numeric id and name, plus a phone that may be null.
 */
package com.velvanex.nativepilot

data class JrCustomer(val id: Int, val name: String, val phone: String?)
