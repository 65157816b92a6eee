/*
 * Immutable values for an About screen: version text, two file paths, an optional status URL and
 * optional build details.
 */
package com.cysadex.settings

data class AboutUiModel(
    val versionString: String,
    val aboutFilePath: String,
    val licenseFilePath: String,
    val serviceStatusUrl: String?,
    val dev: DevUiModel?
) {
    data class DevUiModel(
        val buildTime: String,
        val gitBranch: String,
        val gitSha: String
    )
}
