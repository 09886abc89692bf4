/*
 * Ten public string fields describe one app token. The class is Parcelable so that Android can
 * pass instances between components. The parcel constructor reads the fields back in the exact
 * order that writeToParcel writes them.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.os.Parcel;
import android.os.Parcelable;

public class AppTokenInfo implements Parcelable {

    public static final String KEY = "AppTokenInfo";

    public String appToken;
    public String authCode;
    public String clientVersion;
    public String pushId;
    public String smartphoneOS;
    public String smartphoneOSVersion;
    public String tanAppType;
    public String deviceFriendlyName;
    public String activated;
    public String lastUsed;

    public AppTokenInfo() {}

    /**
     * The field order here must match writeToParcel. Swapping or adding a field on only one side
     * shifts every later value into the wrong field.
     */
    protected AppTokenInfo(Parcel in) {
        appToken = in.readString();
        authCode = in.readString();
        clientVersion = in.readString();
        pushId = in.readString();
        smartphoneOS = in.readString();
        smartphoneOSVersion = in.readString();
        tanAppType = in.readString();
        deviceFriendlyName = in.readString();
        activated = in.readString();
        lastUsed = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name when it rebuilds objects from a parcel.
     */
    public static final Creator<AppTokenInfo> CREATOR = new Creator<AppTokenInfo>() {
        @Override
        public AppTokenInfo createFromParcel(Parcel in) {
            return new AppTokenInfo(in);
        }

        @Override
        public AppTokenInfo[] newArray(int size) {
            return new AppTokenInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appToken);
        dest.writeString(authCode);
        dest.writeString(clientVersion);
        dest.writeString(pushId);
        dest.writeString(smartphoneOS);
        dest.writeString(smartphoneOSVersion);
        dest.writeString(tanAppType);
        dest.writeString(deviceFriendlyName);
        dest.writeString(activated);
        dest.writeString(lastUsed);
    }
}
