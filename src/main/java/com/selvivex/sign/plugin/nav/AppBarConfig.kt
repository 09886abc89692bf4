/*
 * Describes which app bar icons to show. There are optional start and end icons, each a drawable
 * resource with a color resource that defaults to the accent color, plus extra custom icons.
 * Presets cover the common close and back layouts.
 */
package com.selvivex.sign.plugin.nav

import com.selvivex.sign.plugin.R

/**
 * The config class for the [AppBar].
 */
data class AppBarConfig(
    var iconStart: Icon? = null,
    var iconEnd: Icon? = null,
    var customEndClick: Boolean = false
) {
    /**
     * An [AppBar] icon with its color.
     */
    data class Icon(
        var icon: Int,
        var color: Int = R.color.ps_colorAccent
    )

    var customIcons: Array<out Icon> = emptyArray()

    /**
     * The vararg form always sets customEndClick to false.
     */
    constructor(iconStart: Icon?, iconEnd: Icon?, vararg customIcons: Icon) : this(iconStart, iconEnd, false) {
        this.customIcons = customIcons
    }

    companion object {
        val CLOSE_END = AppBarConfig(null, Icon(R.drawable.ic_close))

        val BACK_START = AppBarConfig(Icon(R.drawable.ic_arrow_back), null)

        val BACK_CLOSE = AppBarConfig(Icon(R.drawable.ic_arrow_back), Icon(R.drawable.ic_close))

        val CLOSE_END_CUSTOM_END_CLICK = AppBarConfig(null, Icon(R.drawable.ic_close), true)
    }
}
