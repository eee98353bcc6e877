package com.caltavia.shared.data

import org.json.JSONObject

// Returns the value for key, or "" when it is missing, JSON null or the literal "null".
private fun JSONObject.safeUrl(key: String): String {
    // isNull is also true when the key is absent.
    if (isNull(key)) return ""
    val s = optString(key, "")
    return if (s == "null") "" else s
}
