/*
 * Persisted snapshot of retention reminder inputs: onboarding and suppression flags, millisecond
 * timestamps, and whether the first no-log reminder was sent.
 */
package com.obledex.app

data class RetentionNotificationState(
    val onboardingComplete: Boolean,
    val suppressForHealthConnect: Boolean,
    val onboardingCompletedAtMillis: Long?,
    val latestMeaningfulLogAtMillis: Long?,
    val lastSentAtMillis: Long? = null,
    val firstNoLogReminderSent: Boolean = false,
)
