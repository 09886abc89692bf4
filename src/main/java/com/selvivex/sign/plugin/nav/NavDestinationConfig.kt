/*
 * Maps navigation destination ids to the app bar config each one shows. The companion list pairs
 * each destination with a preset. The exception is check_signature_detail, which gets an inline
 * config with a back icon, no end icon and one certificate custom icon.
 */
package com.selvivex.sign.plugin.nav

import com.selvivex.sign.plugin.R

/**
 * A [NavDestinationConfig] is able to store a [destinationId] and its associated app bar through an [AppBarConfig].
 */
data class NavDestinationConfig(
    val destinationId: Int,
    val appBarConfig: AppBarConfig?
) {
    companion object {
        /**
         * BACK_CLOSE is a single shared instance used by four destinations, so mutating its var
         * properties affects all four.
         */
        val all: List<NavDestinationConfig> = listOf(
            NavDestinationConfig(R.id.select_pdf, AppBarConfig.CLOSE_END),
            NavDestinationConfig(R.id.sign_pdf_view, AppBarConfig.BACK_CLOSE),
            NavDestinationConfig(R.id.check_signature_pdf_view, AppBarConfig.BACK_CLOSE),
            NavDestinationConfig(R.id.show_report_pdf_view, AppBarConfig.BACK_CLOSE),
            NavDestinationConfig(R.id.pdf_signed_pdf_view, AppBarConfig.CLOSE_END_CUSTOM_END_CLICK),
            NavDestinationConfig(R.id.check_signature_result, AppBarConfig.BACK_START),
            NavDestinationConfig(
                R.id.check_signature_detail,
                AppBarConfig(
                    AppBarConfig.Icon(R.drawable.ic_arrow_back),
                    null,
                    AppBarConfig.Icon(R.drawable.ic_certificate)
                )
            ),
            NavDestinationConfig(R.id.pdf_snapshot_pdf_view, AppBarConfig.BACK_CLOSE)
        )
    }
}
