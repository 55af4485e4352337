/*
 * Returns the key after "service:" for reminder alerts only when it's payable and isn't "pdf", for
 * example "service:mobile" gives "mobile", otherwise null.
 */
package com.velvanex.nativepilot

internal fun nex5AlertRenewalServiceKey(kind: String, destination: String?, payableKeys: Set<String>): String? {
  if (kind != "reminder" || destination == null || !destination.startsWith("service:")) return null
  val serviceKey = destination.removePrefix("service:")
  return serviceKey.takeIf { it != "pdf" && payableKeys.contains(it) }
}
