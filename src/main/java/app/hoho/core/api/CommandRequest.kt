/*
 * Builds serializable command requests that pair a command type string with a minutes payload and
 * a client request id. The factory functions fill in the type and payload. Kotlin evaluates the
 * default id on each call, so every call without an explicit id gets a fresh random UUID, and a
 * caller that wants to reuse an id must pass it in.
 */
package app.hoho.core.api

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommandRequest(
    @SerialName("command_type") val commandType: String,
    val payload: CommandPayload = CommandPayload(),
    @SerialName("client_request_id") val clientRequestId: String
) {
    companion object {
        /**
         * Lock defaults to 60 minutes, so lock() yields type lock with minutes 60.
         */
        fun lock(minutes: Int = 60, clientRequestId: String = newRequestId()): CommandRequest =
            CommandRequest(
                commandType = "lock",
                payload = CommandPayload(minutes = minutes),
                clientRequestId = clientRequestId
            )

        /**
         * Minutes stays null here, so the serialized payload carries no minutes field.
         */
        fun unlock(clientRequestId: String = newRequestId()): CommandRequest =
            CommandRequest(
                commandType = "unlock",
                payload = CommandPayload(),
                clientRequestId = clientRequestId
            )

        fun addMinutes(minutes: Int, clientRequestId: String = newRequestId()): CommandRequest =
            CommandRequest(
                commandType = "add_minutes",
                payload = CommandPayload(minutes = minutes),
                clientRequestId = clientRequestId
            )

        fun refreshLocation(clientRequestId: String = newRequestId()): CommandRequest =
            CommandRequest(
                commandType = "refresh_location",
                payload = CommandPayload(),
                clientRequestId = clientRequestId
            )

        fun newRequestId(): String = UUID.randomUUID().toString()
    }
}
