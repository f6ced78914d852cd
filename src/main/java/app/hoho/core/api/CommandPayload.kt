package app.hoho.core.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Shared by every command type; commands without minutes send an empty payload.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CommandPayload(
    // Only written when set; a null value is left out of the output.
    @EncodeDefault(EncodeDefault.Mode.NEVER) val minutes: Int? = null
)
