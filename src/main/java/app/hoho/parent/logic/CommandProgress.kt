package app.hoho.parent.logic

/**
 * Stage starts at Sending; a non-null sendError overrides any stage in commandSteps.
 */
data class CommandProgress(
    val deviceId: String,
    val commandType: String,
    val minutes: Int? = null,
    val stage: CommandStage = CommandStage.Sending,
    val commandId: String? = null,
    val reason: String? = null,
    val sendError: String? = null
)
