/*
 * Helpers for Android fragments that pick a PDF through the system chooser, create empty
 * destination files named after a source Uri, render a PDF page with Pdfium into an ImageView,
 * share files through a chooser, and write bytes to app-private files or to documents the user
 * creates. Pickers, share and create requests start with startActivityForResult, so the calling
 * fragment must match PDF_SELECTION_CODE, REQUEST_CODE_SHARE_FILE or REQUEST_CODE_CREATE_FILE in
 * onActivityResult. File names come from getFileName, which prefers the provider's display name
 * and otherwise takes the last path segment.
 */
package com.selvivex.sign.plugin.util

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import android.widget.ImageView

import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.fragment.app.Fragment

import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.util.sharing.SharingManager
import com.selvivex.sign.plugin.viewpdf.share.pdfsigned.ShareReceiver

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

const val MIMETYPE_CERTIFICATE = "application/pkix-cert"
const val MIMETYPE_PDF = "application/pdf"
/**
 * Request code the calling fragment must check in onActivityResult to receive the chosen PDF Uri.
 */
const val PDF_SELECTION_CODE = 99

fun Fragment.selectPdfFromStorage(activity: Activity) {
    val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
    chooseFile.type = MIMETYPE_PDF
    chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
    val chooser = Intent.createChooser(
        chooseFile,
        activity.getString(R.string.select_pdf_title)
    )
    // Started on the fragment, not the activity, so the result is delivered to this fragment's
    // onActivityResult.
    startActivityForResult(chooser, PDF_SELECTION_CODE)
}

fun Fragment.createCachePdfFile(
    uri: Uri,
    prefix: String = "",
    suffix: String = ""
): File {
    // The cache directory may be cleared by the system, unlike the filesDir used by
    // createInternalPdfFile.
    val destDir = requireActivity().cacheDir
    return createPdfFile(
        uri,
        prefix,
        suffix,
        destDir
    )
}

fun Fragment.createInternalPdfFile(
    uri: Uri,
    prefix: String = "",
    suffix: String = ""
): File {
    val destDir = requireActivity().filesDir
    return createPdfFile(
        uri,
        prefix,
        suffix,
        destDir
    )
}

fun Fragment.createPdfFile(
    uri: Uri,
    prefix: String = "",
    suffix: String = "",
    dir: File
): File {
    val ctx = requireContext()
    // If no name can be resolved, baseName is null and the template below writes the text "null",
    // e.g. prefix "signed_" gives "signed_null.pdf".
    val baseName = uri.getFileNameWithoutExtension(ctx)?.substringAfterLast('/')
    // Example: display name "contract.v2.pdf", prefix "signed_", suffix "_1" gives base
    // "contract.v2" and file "signed_contract.v2_1.pdf".
    val filename = "$prefix${baseName}$suffix.pdf"
    val file = File(dir, filename)
    // createNewFile leaves an existing file with this name untouched, with its old content; the
    // File is returned either way.
    file.createNewFile()
    return file
}

/**
 * Renders the given PDF page into a bitmap that is shown in this ImageView.
 */
fun ImageView.setContentToPdfPage(page: Int, pdfDocument: PdfDocument?, pdfiumCore: PdfiumCore, realDisplaySize: Point) {
    if(pdfDocument != null) {
        // Rendering runs on the IO dispatcher in a new scope, so this function returns before the
        // bitmap is shown.
        CoroutineScope(Dispatchers.IO + Job()).launch {
            // The page must be opened before its size is read or it is rendered.
            pdfiumCore.openPage(pdfDocument, page)
            val pageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, page)
            val pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, page)
            Timber.d("realDisplaySize: $realDisplaySize")
            Timber.d("page w: $pageWidth h: $pageHeight")
            // Width is fixed to the display width and height scaled to keep the page's aspect
            // ratio in integer arithmetic: display 1080, page 612x792 points gives 1080*792/612 =
            // 1397.
            val pageBitmapHeight = realDisplaySize.x * pageHeight / pageWidth
            Timber.d("calculated bitmap size w: ${realDisplaySize.x} h: $pageBitmapHeight")
            val pageBitmap = Bitmap.createBitmap(realDisplaySize.x, pageBitmapHeight, Bitmap.Config.RGB_565)
            val canvas = Canvas(pageBitmap)
            // RGB_565 has no alpha, so the page is drawn over white instead of leaving unpainted
            // areas black.
            canvas.drawColor(Color.WHITE)
            pdfiumCore.renderPageBitmap(
                pdfDocument,
                pageBitmap,
                page,
                0,
                0,
                realDisplaySize.x,
                pageBitmapHeight,
                true
            )
            // The bitmap is set on the main thread because views may only be changed there.
            withContext(Dispatchers.Main) { this@setContentToPdfPage.setImageBitmap(pageBitmap) }
        }
    }
}

/**
 * Helper function to obtain the actual filename of a document based on Uri without its extension.
 */
fun Uri.getFileNameWithoutExtension(context: Context): String? {
    // Only the last extension is dropped: "a.b.pdf" gives "a.b", and a name with no dot is
    // returned whole.
    return getFileName(context)
        ?.substringBeforeLast(".")
}

fun Uri.getFileName(context: Context): String? {
    return when {
        // Only content Uris are queried; other schemes, a null cursor or an empty result fall
        // through to the path-based fallback.
        scheme == ContentResolver.SCHEME_CONTENT -> {
            context.contentResolver.query(this, null, null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst())
                        cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    else null
                }
        }
        else -> null
    } ?: path?.let { path ->
        val cut = path.lastIndexOf('/')
        // A path with no '/' yields null rather than the whole path.
        if (cut != -1)
            path.substring(cut + 1)
        else null
    }
}

/**
 * Opens the share chooser for a certificate file.
 */
fun Fragment.shareCert(fileUri: Uri) {
    shareFile(fileUri, false, MIMETYPE_CERTIFICATE)
}

fun Fragment.sharePdf(pdfUri: Uri, withShareReceiver: Boolean=false) {
    shareFile(pdfUri, withShareReceiver, MIMETYPE_PDF)
}

const val REQUEST_CODE_SHARE_FILE = 879
fun Fragment.shareFile(fileUri: Uri, withShareReceiver: Boolean = false, mimeType: String) {
    val intent = Intent()
    val uri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        fileUri
    } else {
        FileProvider.getUriForFile(
            requireContext(),
            requireContext().getString(R.string.authority),
            fileUri.toFile()
        )
    }
    requireContext().grantUriPermission(requireContext().packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.action = Intent.ACTION_SEND
    // setData alone would clear the type, and setType alone the data
    intent.setDataAndType(uri, mimeType)
    // ACTION_SEND receivers read the content from EXTRA_STREAM; the read grant flag lets them open
    // it.
    intent.putExtra(Intent.EXTRA_STREAM, uri)

    val chooserIntent = if(withShareReceiver){
        val intentReceiver = Intent(context, ShareReceiver::class.java)

        // When the user picks a target, the system broadcasts to ShareReceiver; FLAG_MUTABLE lets
        // the system add the chosen component, and FLAG_UPDATE_CURRENT reuses the one
        // PendingIntent for request code 0.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        Intent.createChooser(intent, getString(R.string.share),
            pendingIntent.intentSender)

    } else {
        Intent.createChooser(intent, getString(R.string.share))
    }

    // The app's own SignActivity and CheckActivity are removed from the chooser's targets.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        chooserIntent.putExtra(
            Intent.EXTRA_EXCLUDE_COMPONENTS,
            arrayOf(
                ComponentName(SharingManager.getCurrentPackageName(), "${SharingManager.getCurrentPackageName()}.SignActivity"),
                ComponentName(SharingManager.getCurrentPackageName(), "${SharingManager.getCurrentPackageName()}.CheckActivity")
            )
        )
    }

    // The calling fragment must match REQUEST_CODE_SHARE_FILE in onActivityResult.
    startActivityForResult(chooserIntent, REQUEST_CODE_SHARE_FILE)
}

fun Context.base64ToFile(fileContent: String, filename: String): Uri? {
    // Decoding runs outside the try in byteArrayToFile, so malformed Base64 throws
    // IllegalArgumentException to the caller.
    val decodedBytes: ByteArray = Base64.decode(fileContent, Base64.DEFAULT)
    return byteArrayToFile(decodedBytes, filename)
}

fun Context.byteArrayToFile(fileContent: ByteArray, filename: String): Uri? {
    var uri: Uri? = null
    try {
        // MODE_PRIVATE writes into the app's files directory and replaces any file with the same
        // name; a name containing a path separator makes openFileOutput throw.
        val stream = openFileOutput(filename, Context.MODE_PRIVATE)
        stream.use { it.write(fileContent) }
        uri = Uri.fromFile(getFileStreamPath(filename))
    } catch (e: Exception) {
        // Any failure is only logged, and the function returns null.
        e.printStackTrace()
    }
    return uri
}

fun Uri.getMimeType(contentResolver: ContentResolver): String? {
    return when {
        // Content Uris are typed by their provider; any other scheme is typed from the extension
        // in the Uri string.
        scheme.equals(ContentResolver.SCHEME_CONTENT) -> {
            contentResolver.getType(this) //mime-type
        }
        else -> {
            val fileExtension: String = MimeTypeMap.getFileExtensionFromUrl(toString())
            val mimeTypeMap = MimeTypeMap.getSingleton()
            // Lower-cased so "REPORT.PDF" resolves like "report.pdf".
            mimeTypeMap.getMimeTypeFromExtension(fileExtension.lowercase(Locale.getDefault()))
        }
    }
}

/**
 * The default initial location is the app's external Downloads directory, evaluated on each call.
 */
fun Fragment.createPdfFileInSharedStorage(
    pickerInitialUri: Uri = Uri.fromFile(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)),
    filename: String
) {
    createFileInSharedStorage(pickerInitialUri, filename, MIMETYPE_PDF)
}

fun Fragment.createCerFileInSharedStorage(
    pickerInitialUri: Uri = Uri.fromFile(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)),
    filename: String
) {
    createFileInSharedStorage(pickerInitialUri, filename, MIMETYPE_CERTIFICATE)
}

const val REQUEST_CODE_CREATE_FILE = 878
fun Fragment.createFileInSharedStorage(
    pickerInitialUri: Uri = Uri.fromFile(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)),
    filename: String,
    mimeType: String
) {
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = mimeType
        putExtra(Intent.EXTRA_TITLE, filename)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // EXTRA_INITIAL_URI exists only from API 26 and only suggests where the picker opens.
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
        }
    }
    // The Uri returned in this request's result is a writable destination that can be passed to
    // saveFile.
    startActivityForResult(intent, REQUEST_CODE_CREATE_FILE)
}

fun Context.saveFile(destinationUri: Uri?, fileContent: ByteArray): Boolean {
        destinationUri?.let { uri ->
            val pfd = contentResolver.openFileDescriptor(uri, "w")
            pfd?.use { pd ->
                try {
                    val fd = pd.fileDescriptor
                    val fos = FileOutputStream(fd)
                    fos.use { it.write(fileContent) }
                    // true only after the whole array is written; a null Uri or null descriptor
                    // falls through to false.
                    return true
                } catch (e: IOException) {
                    // error while writing
                    Timber.e(e)
                    return false
                }
            }
        }
        return false
}
