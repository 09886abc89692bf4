package at.prilara.oegvat;

import android.os.Build;
import android.os.LocaleList;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor for OkHttp to add the Accept-Language http header to all outgoing requests. The
 * Accept-Language header is determined from the devices language setting.
 */
public class AcceptLanguageInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {

    String acceptLanguage;

    // API 24+ sends the user's whole language preference list, comma separated (e.g.
    // "de-AT,en-US"). Older devices only offer one default locale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      acceptLanguage = LocaleList.getDefault().toLanguageTags();
    } else {
      acceptLanguage =
          Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }
    // header() replaces any Accept-Language the caller already set.
    Request modifiedReq =
        chain.request().newBuilder().header("Accept-Language", acceptLanguage).build();
    return chain.proceed(modifiedReq);
  }
}
