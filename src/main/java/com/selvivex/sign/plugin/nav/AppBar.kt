/*
 * Defines an app bar contract whose default method applies an AppBarConfig to views supplied by
 * the implementer. The implementer provides the two fixed icon views, a title view, a container
 * for extra icons and a slot for the current config. Applying a config stores it in that slot. It
 * then shows or hides the start and end icons with tinted images and rebuilds the custom icons
 * from scratch. Clicks on custom icons are forwarded into customAppBarClicksChannel as the clicked
 * Icon.
 */
package com.selvivex.sign.plugin.nav

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import at.florianschuster.control.bind
import com.selvivex.sign.plugin.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import selmedor.flowbinding.android.view.clicks

/**
 * Central [AppBar] interface for the plugin activity.
 *
 * The [AppBar] has two icons [appbarBtnStart] and [appbarBtnEnd], a container for custom icons
 * [llCustomIcons] and a text label [tvTitle].
 */
interface AppBar {
    val llCustomIcons: LinearLayout
    val appbarBtnStart: ImageView
    val appbarBtnEnd: ImageView

    val tvTitle: TextView

    var currentAppBarConfig: AppBarConfig?

    fun setMainAppBarConfig(config: AppBarConfig) {
        currentAppBarConfig = config

        appbarBtnStart.apply {
            config.iconStart?.also {
                visibility = View.VISIBLE
                setImageResource(it.icon)
                setColorFilter(ContextCompat.getColor(context, it.color))
            } ?: run {
                visibility = View.GONE
            }
        }

        appbarBtnEnd.apply {
            visibility = if (config.iconEnd != null) View.VISIBLE else View.GONE
            config.iconEnd?.also {
                setImageResource(it.icon)
                setColorFilter(ContextCompat.getColor(context, it.color))
            }
        }

        val inflater = LayoutInflater.from(llCustomIcons.context)

        // Clearing first makes repeated calls replace the custom icons rather than append to them;
        // an empty customIcons array leaves the container empty.
        llCustomIcons.removeAllViews()
        config.customIcons.forEach { icon ->
            llCustomIcons.addView((inflater.inflate(R.layout.item_custom_icon,
                llCustomIcons,
                false) as ImageView)
                .apply {
                    setImageResource(icon.icon)
                    setColorFilter(ContextCompat.getColor(appbarBtnEnd.context, icon.color))

                    // trySend does not suspend, so on this rendezvous channel a click is dropped
                    // when no collector is waiting.
                    clicks()
                        .bind { customAppBarClicksChannel.trySend(icon) }
                        .launchIn(CoroutineScope(Dispatchers.Main))
                })
        }
    }
}
