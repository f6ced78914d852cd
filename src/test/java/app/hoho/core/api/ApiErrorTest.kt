/*
 * Checks how toApiError classifies failures. An HTTP error with a JSON error envelope keeps its
 * code, message and status. One without an envelope gets a code built from the status. An
 * IOException counts as a network error with no status, and a failed JSON decode becomes
 * PARSE_ERROR.
 */
package app.hoho.core.api

import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** How a failed HohoApi call becomes an [ApiError]. */
class ApiErrorTest {
    /**
     * Builds the same HttpException a failed Retrofit call throws, with the given status and a raw
     * body.
     */
    private fun http(status: Int, body: String) = HttpException(Response.error<Any>(status, body.toResponseBody()))

    @Test
    fun httpErrorReadsTheEnvelope() {
        // The unknown "extra" field in the envelope does not stop decoding.
        val e = http(409, """{"error":{"code":"VERSION_CONFLICT","message":"stale base","extra":1}}""").toApiError()
        assertEquals(ApiError("VERSION_CONFLICT", "stale base", 409), e)
        val unauthorized = http(401, """{"error":{"code":"UNAUTHORIZED"}}""").toApiError()
        // A 401 sets isUnauthorized but not isNetwork.
        assertEquals(true to false, unauthorized.isUnauthorized to unauthorized.isNetwork)
        // No envelope: the status stands in for the code.
        assertEquals(ApiError("HTTP_502", "", 502), http(502, "<html>bad gateway</html>").toApiError())
    }

    @Test
    fun ioIsNetworkAndUndecodableIsParseError() {
        val net = IOException("connection refused").toApiError()
        assertEquals(true to null, net.isNetwork to net.httpStatus)
        // An object holding only id does not decode as FamilyInfo with the app's own Json, so
        // exceptionOrNull yields a real decoding exception to classify.
        val parse = runCatching { ApiClient.json.decodeFromString(FamilyInfo.serializer(), """{"id":"f"}""") }
            .exceptionOrNull()!!.toApiError()
        assertEquals("PARSE_ERROR" to false, parse.code to parse.isNetwork)
    }
}
