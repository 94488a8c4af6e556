package com.pelratro.webservices.danaserver;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Base path, bearer token and the one HTTP helper shared by the API classes. API classes built
 * without an own client all use the default one, so settings made through any of them apply to
 * all.
 */
public class ApiClient {
    private static final ApiClient DEFAULT_CLIENT = new ApiClient();
    /**
     * There is one OkHttpClient for all calls, so they share its connection pool and threads.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // byte[] travels as a base64 string; null fields are left out of request bodies.
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override
                public void write(JsonWriter out, byte[] value) throws IOException {
                    // NO_WRAP keeps line breaks out of the JSON string.
                    out.value(Base64.encodeToString(value, Base64.NO_WRAP));
                }

                @Override
                public byte[] read(JsonReader in) throws IOException {
                    // DEFAULT decoding also accepts base64 that contains line breaks.
                    return Base64.decode(in.nextString(), Base64.DEFAULT);
                }
            }.nullSafe())
            .create();

    // The default host of com.prirevel.ekey.RestApiClient.
    private String basePath = "https://api.smartlock.example";
    private String accessToken;

    public static ApiClient getDefaultApiClient() {
        return DEFAULT_CLIENT;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * The bare token; requests carry it as "Authorization: Bearer &lt;token&gt;", none if null.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Encodes one path segment (keeps ':' and '@', escapes '/', '?', '#', spaces ...).
     */
    public static String escape(String segment) {
        // The "h" host only serves to build a URL. substring(1) drops the leading "/". For example
        // "a b/c" becomes "a%20b%2Fc".
        return new HttpUrl.Builder().scheme("https").host("h").addPathSegment(segment).build()
                .encodedPath().substring(1);
    }

    /**
     * Runs method on basePath + path (already escaped, may hold a query). body is sent as JSON,
     * or as is when it is a RequestBody; POST/PUT without body send "{}". Resolves with the
     * body parsed as returnType (null for a null returnType or an empty body), rejects with
     * ApiException(code, headers, body) on non-2xx and ApiException(message) on I/O failure.
     */
    public <T> Promise<T, ApiException, Void> call(String method, String path, Object body, final Type returnType) {
        final Deferred<T, ApiException, Void> deferred = new DeferredObject<>();
        final Request request;
        try {
            // A RequestBody is sent as given, and any other body as JSON. With no body, POST and
            // PUT get "{}" because OkHttp requires a body for those methods and throws without
            // one.
            RequestBody requestBody = null;
            if (body instanceof RequestBody) {
                requestBody = (RequestBody) body;
            } else if (body != null) {
                requestBody = RequestBody.create(JSON, GSON.toJson(body));
            } else if (method.equals("POST") || method.equals("PUT")) {
                requestBody = RequestBody.create(JSON, "{}");
            }
            Request.Builder builder = new Request.Builder()
                    .url(HttpUrl.get(basePath + path))
                    .method(method, requestBody)
                    .header("Accept", "application/json");
            if (accessToken != null) {
                builder.header("Authorization", "Bearer " + accessToken);
            }
            request = builder.build();
        } catch (RuntimeException e) {
            // e.g. a null or malformed base path
            return deferred.reject(new ApiException(String.valueOf(e.getMessage()))).promise();
        }
        // The promise is settled on an OkHttp thread, so its callbacks run there and not on the
        // main thread.
        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deferred.reject(new ApiException(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String text;
                try {
                    // The body must be read before close() in the finally block, which runs on
                    // every path.
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    deferred.reject(new ApiException(String.valueOf(e.getMessage())));
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    deferred.reject(new ApiException(response.code(), response.headers().toMultimap(), text));
                    return;
                }
                final T result;
                try {
                    // An empty body resolves to null even when a returnType is given, for example
                    // on 204.
                    result = returnType == null || text.isEmpty() ? null : GSON.<T>fromJson(text, returnType);
                } catch (RuntimeException e) {
                    deferred.reject(new ApiException("Unreadable response body: " + e.getMessage()));
                    return;
                }
                deferred.resolve(result);
            }
        });
        return deferred.promise();
    }
}
