/*
 * Serializable wrapper holding an app list under the JSON key "apps".
 */
package app.hoho.core.api

import kotlinx.serialization.Serializable

@Serializable
data class InstalledAppsRequest(val apps: List<AppInfo>)
