/*
 * Extends the common Delegate with activity-level callbacks; three of the four added methods are
 * deprecated, leaving finishActivity as the only current one.
 */
package at.prilara.oegvat;

import android.content.Intent;

import at.prilara.common.AppCertVerificationCallback;
import at.prilara.common.BindingEnvironment;
import at.prilara.common.Delegate;

public interface OegvatDelegate extends Delegate {
    @Deprecated
    void setResultOfActivity(int code, Intent intent);

    @Deprecated
    void startActivityVerifiedNoResult(Intent intent, AppCertVerificationCallback callback, BindingEnvironment bindingEnvironment);

    @Deprecated
    void showInternalErrorOnIpc(Throwable error);

    void finishActivity();
}
