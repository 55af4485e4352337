/*
 * Maps service keys to display labels and builds the deduplicated service list offered when
 * opening a ticket.
 */
package com.velvanex.nativepilot

/**
 * Known keys take priority; otherwise the trimmed, lowercased fallback label is matched, and
 * anything unmatched goes to nex5DisplayBrand.
 */
fun jrServiceLabel(key: String, fallback: String): String = when (key) {
    "internet" -> "Nex5 Data Connect"
    "aftershocktv" -> "Nex5 AfterTV"
    "elitetv" -> "Nex5 EliteTV"
    "pdf" -> "Nex5 PDF"
    "zero" -> "Nex5 Protect Router"
    "zero_mobile" -> "Nex5 Protect Mobile"
    else -> when (fallback.trim().lowercase()) {
        "internet5g", "internet 5g", "nex5 connect", "nex5 data connect" -> "Nex5 Data Connect"
        "pdf", "nex5 pdf" -> "Nex5 PDF"
        "zero", "zero router", "nex5 router", "nex5 protect router" -> "Nex5 Protect Router"
        "zero mobile", "nex5 mobile", "nex5 protect mobile" -> "Nex5 Protect Mobile"
        else -> fallback.nex5DisplayBrand()
    }
}

/**
 * Both zero keys share the categories stored under zero; every other key maps to itself.
 */
fun jrTicketServiceKey(key: String): String = when (key) {
    "zero", "zero_mobile" -> "zero"
    else -> key
}

fun jrTicketServiceOptions(
    services: List<JrService>,
    categories: Map<String, List<JrOption>>
): List<Pair<String, String>> = services
    .filter { service -> !categories[jrTicketServiceKey(service.serviceKey)].isNullOrEmpty() }
    .map { service -> service.serviceKey to jrServiceLabel(service.serviceKey, service.label) }
    .distinctBy { it.first }
