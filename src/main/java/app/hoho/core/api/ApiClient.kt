/*
 * Builds Retrofit clients for HohoApi that share one kotlinx.serialization Json setup, with every
 * base URL passed through normalizeBaseUrl first. forParent makes two OkHttp clients: a plain one,
 * with body logging only when debug is set, and one derived from it that adds a bearer token and a
 * ParentTokenAuthenticator. The authenticator gets its own HohoApi built on the plain client.
 */
package app.hoho.core.api

import app.hoho.core.util.SessionStore
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds [HohoApi] clients: Retrofit over OkHttp with kotlinx.serialization JSON.
 */
object ApiClient {

    /**
     * Unknown keys are skipped; defaults are encoded (fields marked EncodeDefault NEVER excepted),
     * and an explicit null stays null rather than taking the default.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Trims the URL and ends it with a slash, as Retrofit needs for relative paths. */
    fun normalizeBaseUrl(url: String): String = url.trim().let { if (it.endsWith("/")) it else "$it/" }

    /**
     * The parent's client: every request carries the stored access token, and a 401 is renewed
     * by [ParentTokenAuthenticator], whose refresh call goes through a client without it.
     */
    fun forParent(baseUrl: String, sessionStore: SessionStore, onLogout: () -> Unit, debug: Boolean): HohoApi {
        // newBuilder below copies this logging interceptor first, so it runs before the token
        // interceptor and logs requests without the Authorization header.
        val plain = OkHttpClient.Builder().apply {
            if (debug) addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        }.build()
        val client = plain.newBuilder()
            .addInterceptor { chain ->
                val token = sessionStore.snapshot().accessToken
                val request = chain.request()
                chain.proceed(
                    if (token.isNullOrEmpty()) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build(),
                )
            }
            .authenticator(ParentTokenAuthenticator(sessionStore, create(baseUrl, plain), onLogout))
            .build()
        return create(baseUrl, client)
    }

    private fun create(baseUrl: String, client: OkHttpClient): HohoApi =
        Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(baseUrl))
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(HohoApi::class.java)
}
