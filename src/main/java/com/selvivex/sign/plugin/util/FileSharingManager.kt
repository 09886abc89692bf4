/*
 * Handles saving and sharing a PDF. It shows an injected share dialog. When the host forwards its
 * activity result, it writes the given bytes to the chosen Uri and dismisses the dialog. Success
 * is reported through a flow and a snackbar, and failure through an error dialog. Failure titles
 * and messages arrive as plain strings, while the success snackbar text is a string resource. The
 * secondary constructor only unpacks a params object into the same fields.
 */
package com.selvivex.sign.plugin.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager

import com.selvivex.sign.plugin.koin.SignKoinComponent
import com.selvivex.sign.plugin.viewpdf.base.ExceptionDialogFragment
import com.selvivex.sign.plugin.viewpdf.share.SharePdfDialogFragment

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.Flow

import org.koin.core.component.inject

import timber.log.Timber

class FileSharingManager(
    val titleSavingFailed: String,
    val messageSavingFailed: String,
    val titleSharingFailed: String,
    val messageSharingFailed: String,
    @StringRes val snackbarMsgSavedSuccessfully: Int,
    val fragmentManager: FragmentManager,
) : SignKoinComponent {

    constructor(params: FileSharingManagerParams) : this(
        params.titleSavingFailed,
        params.messageSavingFailed,
        params.titleSharingFailed,
        params.messageSharingFailed,
        params.snackbarMsgSavedSuccessfully,
        params.fragmentManager,
    )

    /**
     * With a replay of one and DROP_OLDEST, tryEmit always succeeds without suspending, and a
     * collector that subscribes later still receives the latest success.
     */
    private val onSuccessfullySavedChannel = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val onSuccessfullySaved: Flow<Unit> = onSuccessfullySavedChannel

    /**
     * Koin resolves this lazily on first access, so the dialog that was shown is the same one
     * dismissed later.
     */
    val sharePdfDialogFragment: SharePdfDialogFragment by inject()

    fun showSharePdfDialog() {
        sharePdfDialogFragment.show(fragmentManager, "share")
    }

    fun handleOnActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        context: Context,
        fileContent: ByteArray,
        view: View,
    ) {
        // REQUEST_CODE_CREATE_FILE saves the bytes to the returned Uri, REQUEST_CODE_SHARE_FILE only
        // dismisses the dialog, and other codes are ignored.
        when (requestCode) {
            // A result other than RESULT_OK leaves the share dialog open and shows nothing.
            REQUEST_CODE_CREATE_FILE ->
                if (resultCode == Activity.RESULT_OK) {
                    // The dialog is dismissed whether or not the save succeeds, and a null Uri is
                    // passed to saveFile unchanged.
                    val newFile = context.saveFile(data?.data, fileContent)
                    sharePdfDialogFragment.dismiss()
                    if (newFile) {
                        onSuccessfullySavedChannel.tryEmit(Unit)
                        view.showSnackbar(snackbarMsgSavedSuccessfully)
                    } else showSavingFailed()
                }
            REQUEST_CODE_SHARE_FILE -> sharePdfDialogFragment.dismiss()
        }
    }

    fun showSavingFailed() {
        Timber.e("Saving failed")

        // Each failure dialog uses its own tag, so saving and sharing failures can be looked up
        // separately.
        ExceptionDialogFragment(
            titleSavingFailed,
            messageSavingFailed
        ).show(fragmentManager, "saving_failed")
    }

    fun showSharingFailed() {
        Timber.e("Sharing failed")

        ExceptionDialogFragment(
            titleSharingFailed,
            messageSharingFailed,
        ).show(fragmentManager, "sharing_failed")
    }

    data class FileSharingManagerParams(
        val titleSavingFailed: String,
        val messageSavingFailed: String,
        val titleSharingFailed: String,
        val messageSharingFailed: String,
        @StringRes val snackbarMsgSavedSuccessfully: Int,
        val fragmentManager: FragmentManager,
    )
}
