/*
 * Writes one DeviceData XML element into a serializer supplied by the caller. Child text elements
 * hold build properties, SDK level, security patch level, app version name, library version and
 * default language, always in this fixed order. The caller must already have the serializer open
 * at a position where an element is allowed. The serializer is left just after the closing tag.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public final class DeviceData {
    private static final String TAG_DEVICE_DATA = "DeviceData";
    private static final String NO_NAMESPACE = "";

    /**
     * Writes a DeviceData element with device, OS and version details.
     *
     * @param context       Caller
     * @param xmlSerializer Surrounding XmlSerializer
     */
    public static void addDeviceDataTag(Context context, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag(NO_NAMESPACE, TAG_DEVICE_DATA);

        addTag(xmlSerializer, "Manufacturer", android.os.Build.MANUFACTURER);
        addTag(xmlSerializer, "Brand", android.os.Build.BRAND);
        addTag(xmlSerializer, "Model", Build.MODEL);
        addTag(xmlSerializer, "Device", android.os.Build.DEVICE);
        addTag(xmlSerializer, "Product", android.os.Build.PRODUCT);
        addTag(xmlSerializer, "Hardware", android.os.Build.HARDWARE);
        addTag(xmlSerializer, "AndroidVersion", String.valueOf(Build.VERSION.SDK_INT));
        // SECURITY_PATCH exists only from API level 23, so the element is omitted on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addTag(xmlSerializer, "AndroidPatchLevel", Build.VERSION.SECURITY_PATCH);
        }

        PackageManager manager = context.getPackageManager();

        try {
            // Looks up this app's own package with no extra flags to read its versionName.
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            addTag(xmlSerializer, "ClientVersion", info.versionName);
        } catch (PackageManager.NameNotFoundException e2) {
            // On lookup failure the exception message is written instead, so ClientVersion is
            // still present.
            addTag(xmlSerializer, "ClientVersion", e2.getMessage());
        }

        addTag(xmlSerializer, "LibVersion", MobSigLibraryInfo.getVersionName());
        // Only the language code is written, for example "de", without the country.
        addTag(xmlSerializer, "Locale", Locale.getDefault().getLanguage());

        xmlSerializer.endTag(NO_NAMESPACE, TAG_DEVICE_DATA);
    }

    /**
     * Writes one element in no namespace with the value as its text content.
     */
    private static void addTag(final XmlSerializer xmlSerializer, final String tagName,
                               final String tagValue) throws IOException {
        xmlSerializer.startTag(NO_NAMESPACE, tagName);
        xmlSerializer.text(tagValue);
        xmlSerializer.endTag(NO_NAMESPACE, tagName);
    }

}
