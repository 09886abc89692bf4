package at.prilara.oegvat;

import at.prilara.utils.HttpClientBuilder;

import okhttp3.OkHttpClient;

/**
 * The library's HTTP clients: each builder sends the device's languages as Accept-Language.
 */
public class DefaultHttpClientBuilder implements HttpClientBuilder {

    @Override
    public OkHttpClient.Builder getBuilder() {
        return new OkHttpClient.Builder().addInterceptor(new AcceptLanguageInterceptor());
    }
}
