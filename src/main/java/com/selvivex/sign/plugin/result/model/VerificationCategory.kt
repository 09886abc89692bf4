/*
 * Ranks an outcome as valid, warning or invalid with an icon; iconDetail defaults to icon, and
 * only WARNING sets its own.
 */
package com.selvivex.sign.plugin.result.model

import androidx.annotation.DrawableRes
import com.selvivex.sign.plugin.R

enum class VerificationCategory(
    @DrawableRes val icon: Int,
    @DrawableRes val iconDetail: Int = icon
) {
    VALID(icon = R.drawable.ic_success),
    WARNING(icon = R.drawable.ic_warning, iconDetail = R.drawable.ic_warning_detail),
    INVALID(icon = R.drawable.ic_error)
}
