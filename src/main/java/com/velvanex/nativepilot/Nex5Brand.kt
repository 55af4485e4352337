package com.velvanex.nativepilot

/**
 * Matches standalone brand mentions only, skipping ones inside words, paths, emails or domains
 * like "velvanex.com".
 */
private val legacyDisplayBrand =
  Regex("""(?<![\p{L}\p{N}_/@.\-])JR[\- ‐‑–]?Telecom(?![\p{L}\p{N}_@\-]|\.[\p{L}\p{N}])""", RegexOption.IGNORE_CASE)

internal fun String.nex5DisplayBrand(): String = replace(legacyDisplayBrand, "Nex5")
