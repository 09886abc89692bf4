/*
 * Subclasses FileProvider without overrides, so it behaves exactly like the library provider.
 */
package com.selvivex.sign.plugin.util

import androidx.core.content.FileProvider

class PluginFileProvider : FileProvider()
