package com.altator.glitter.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.altator.glitter.App;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Single shared Retrofit instance backed by an OkHttp disk cache in the app cache directory.
 */
public class RetrofitClient {

    private static Retrofit retrofit = null;

    private static int cacheSize = (10 * 1024 * 1024); // 10 MB cache size for API requests
    /**
     * Created during class loading, so App.getContext() must already return a context when this
     * class is first touched.
     */
    private static Cache httpCache = new Cache(App.getContext().getCacheDir(), cacheSize);
    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);


    /**
     * When offline, lets a cached response up to 5 days old be used (5 * 86400 = 432000 seconds)
     * instead of failing.
     */
    private static final Interceptor offlineCacheInterceptor = (chain -> {
        Request request;
        if (isNetworkAvailable(App.getContext())) {
            request = chain.request();
        } else {
            request = chain.request()
                    .newBuilder()
                    .header("Cache-Control",
                            "max-stale=" + (5 * 86400)) // Offline cache available for 5 days
                    .build();
        }
        // When online, the request goes out unchanged.
        return chain.proceed(request);
    });

    // Responses are fresh for 30 minutes and may be served stale for up to 5 days
    private static final Interceptor onlineCacheInterceptor = (chain ->
            chain.proceed(chain.request()).newBuilder()
                    .header("Cache-Control",
                            "public, max-age=" + 1800 + ", max-stale=" + (5 * 86400))
                    .build());


    /**
     * A new OkHttpClient is built on every call, but only the first one is used, because retrofit
     * is created only once.
     */
    public static Retrofit getRetrofit() {

        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(offlineCacheInterceptor)
                .addNetworkInterceptor(onlineCacheInterceptor)
                .cache(httpCache);

        // 60 second timeouts on the built client.
        OkHttpClient httpClient = client.connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

        // Not synchronized; two threads calling this at the same time can each build a Retrofit
        // instance.
        if (retrofit == null) {
            String baseURL = url("https://feeds.example/glitter/");
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseURL)
                    .client(httpClient)
                    // Callbacks run on the main thread, as Retrofit does by default on a device;
                    // set here so it holds wherever Retrofit does not detect Android.
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .setLenient()
                            .create()))
                    .build();
        }


        return retrofit;
    }

    /**
     * The system property glitter.server (e.g. http://127.0.0.1:8080) replaces the scheme and host
     * of an address of the app's servers, so that a run can use a theme server on this machine.
     */
    public static String url(String address) {
        String server = System.getProperty("glitter.server");
        if (server == null || server.isEmpty()) {
            return address;
        }
        return server + address.substring(address.indexOf('/', "https://".length()));
    }

    /**
     * Answers whether a connected network exists, not whether the server can be reached.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }

        return false;
    }
}
