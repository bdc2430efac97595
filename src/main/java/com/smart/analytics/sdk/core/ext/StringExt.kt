package com.smart.analytics.sdk.core.ext

/**
 * An id is usable when it is not blank and not made only of zeros and dashes, the form a device
 * gives when it hides the id.
 */
fun String?.isOAIDAvailable(): Boolean = !isNullOrBlank() && any { it != '0' && it != '-' }
