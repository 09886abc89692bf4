package com.selvivex.androidutil.permissions

import android.Manifest

/**
 * Runtime permissions by what they are for.
 */
sealed class Permission(val manifestPermission: String) {
    sealed class Storage(manifestPermission: String) : Permission(manifestPermission) {
        object Read : Storage(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}
