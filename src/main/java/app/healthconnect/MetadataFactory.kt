package app.healthconnect

import androidx.health.connect.client.records.metadata.Metadata

/**
 * Builds the record metadata for the debug seed: a manual entry carrying the given client record
 * id and version.
 */
object MetadataFactory {
    @JvmStatic
    fun create(
        clientRecordId: String,
        clientRecordVersion: Long,
    ): Metadata = Metadata.manualEntry(clientRecordId, clientRecordVersion)
}
