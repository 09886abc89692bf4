/*
 * Carries the isCheckSignature navigation flag, writing it into a Bundle and reading it back under
 * the same key.
 */
package com.selvivex.sign.plugin.selectpdf

import android.os.Bundle
import androidx.navigation.NavArgs

data class SelectPdfViewArgs(
        val isCheckSignature: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val __outBundle = Bundle()
        __outBundle.putBoolean("isCheckSignature", this.isCheckSignature)
        return __outBundle
    }

    companion object {
        @JvmStatic
        fun fromBundle(__bundle: Bundle): SelectPdfViewArgs {
            __bundle.setClassLoader(SelectPdfViewArgs::class.java.classLoader)
            val __isCheckSignature : Boolean
            // A missing key yields false, matching the constructor default, so an empty Bundle
            // gives SelectPdfViewArgs(false).
            if (__bundle.containsKey("isCheckSignature")) {
                __isCheckSignature = __bundle.getBoolean("isCheckSignature")
            } else {
                __isCheckSignature = false
            }
            return SelectPdfViewArgs(__isCheckSignature)
        }
    }
}
