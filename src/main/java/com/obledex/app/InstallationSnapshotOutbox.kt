/*
 * Immutable record of one staged installation snapshot upload, which the store saves as JSON and
 * the scheduler uses to queue background work.
 */
package com.obledex.app

internal data class InstallationSnapshotOutbox(
    val revision: String,
    val baseUrl: String,
    val installationId: String,
    val platform: String,
    val payloadJson: String,
    val version: Int,
    val runAtMillis: Long,
    val policyId: String,
    val lateJitterSeconds: Int,
    val cloudProjectNumber: Long?,
    val debugToken: String?,
)
