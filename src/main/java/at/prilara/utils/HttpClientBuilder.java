package at.prilara.utils;

import okhttp3.OkHttpClient;

/**
 * Hands out a new, preconfigured OkHttp builder on each call.
 */
public interface HttpClientBuilder {
    OkHttpClient.Builder getBuilder();
}
