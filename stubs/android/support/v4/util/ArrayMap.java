/*
 * Stand-in for the old support library's android.support.v4.util.ArrayMap, which the served
 * pdfium-android 1.9.0 (com.shockwave.pdfium.PdfDocument) still uses; the support library is not
 * served here, so this is AndroidX's ArrayMap under the old name (what Jetifier would rewrite).
 */
package android.support.v4.util;

public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> {
}
