/*
 * Checks whether this manager holds a fragment under the given tag.
 */
package com.selvivex.sign.plugin.util

import androidx.fragment.app.FragmentManager

fun FragmentManager.isFragmentShown(tag: String): Boolean = findFragmentByTag(tag) != null
