/*
 * Closed set of four outcomes a screen check can report, so a when over it can be exhaustive.
 */
package com.caltavia.shared.data

sealed class ScreenCheckResult {
    data object Valid : ScreenCheckResult()
    data object ScreenDeleted : ScreenCheckResult()
    data object PlayerIdMismatch : ScreenCheckResult()
    data object TemporaryError : ScreenCheckResult()
}
