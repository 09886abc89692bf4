package com.selvivex.sign.plugin.nav

import androidx.fragment.app.Fragment

/**
 * In case the activity implements the [AppBar] a [config] can be applied
 * to customize the app bar when the fragment is visible.
 */
fun Fragment.setMainAppBarConfig(config: AppBarConfig) {
    (activity as? AppBar)
        ?.setMainAppBarConfig(config)
}

/**
 * In case the activity implements the [AppBar] a [title] can be applied
 * to customize the app bar when the fragment is visible.
 */
fun Fragment.setMainAppBarTitle(title: String) {
    (activity as? AppBar)
        ?.tvTitle?.text = title
}
