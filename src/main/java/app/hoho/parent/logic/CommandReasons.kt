/*
 * Reason codes matched by failureReasonKo and successNote. Any other code gets the generic failure
 * text with the raw code appended.
 */
package app.hoho.parent.logic

/** 명령 결과 사유 코드. */
object CommandReasons {
    const val LOCATION_PERMISSION_DENIED = "location_permission_denied"
    const val LOCATION_UNAVAILABLE = "location_unavailable"
    const val LOCATION_UPLOAD_FAILED = "location_upload_failed"
    const val POLICY_NOT_APPLIED = "policy_not_applied"
    const val STANDARD_MODE_NOTICE_ONLY = "standard_mode_notice_only"
    const val UNSUPPORTED_COMMAND = "unsupported_command"
}
