package com.pelnotec.app.security

import com.google.gson.Gson
import com.pelnotec.app.security.security.AESUtil
import com.pelnotec.app.security.security.ApiSecurityInterceptor
import com.pelnotec.app.security.security.MD5Util
import com.pelnotec.app.security.security.RequestSecurityHelper
import com.pelnotec.app.security.security.SecurityHelper
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestSigningTest {
    private val client = OkHttpClient()

    /**
     * Runs the call on the calling thread, closes the response through use, and parses the body as
     * ApiResponse<AppUser>; `body!!` throws if there is no body.
     */
    private fun call(request: Request, c: OkHttpClient = client): ApiResponse<AppUser> =
        c.newCall(request).execute().use {
            Gson().fromJson(it.body!!.string(), ApiResponseTypes.APP_USER.type)
        }

    private fun builder(path: String, token: String?) =
        Request.Builder().url(ApiConfig.getApiUrl(path)).addHeader("token", token ?: "")

    @Test
    fun signedFormGetAndJsonRequestsAreDecodedAndChangedSignRefused() {
        // certified = false skips the real-name step; the securityCode comes only in the sign-in
        // answer, so it is read here.
        val user = TestServer.signIn("13811110001", certified = false)
        val key = user.securityCode!!
        val info = mapOf("appUserId" to user.appUserId!!)

        val form = RequestSecurityHelper.signAndEncryptPostFormRequest(builder("/api/appUser/info", user.token), info, key).build()
        val formAnswer = call(form)
        assertEquals(200, formAnswer.code)
        assertEquals("13811110001", formAnswer.data!!.mobilePhone)

        // The note holds ':', ',', '?' and '=' and `more` is a nested object, so both check that
        // such values come back whole after encryption.
        val json = RequestSecurityHelper.signAndEncryptPostJsonRequest(
            builder("/api/appUser/info", user.token),
            "{\"appUserId\":\"${user.appUserId}\",\"note\":\"https://a.example/x?t=12:30,1\",\"more\":{\"b\":1}}", key).build()
        assertEquals("13811110001", call(json).data!!.mobilePhone)
        // the JSON body holds only code and sign; every value, commas, colons and objects whole, is in the code
        val sentBody = Buffer().also { json.body!!.writeTo(it) }.readUtf8()
        assertEquals(setOf("code", "sign"), JSONObject(sentBody).keys().asSequence().toSet())
        // The JSON request also carries `code` as a header; decrypting it with the same key and
        // parsing the query string gives the original fields.
        val jsonParams = SecurityHelper.parseQueryString(AESUtil.decrypt(json.header("code")!!, key))
        assertEquals("https://a.example/x?t=12:30,1", jsonParams["note"])
        assertEquals("{\"b\":1}", jsonParams["more"])

        // Signed with no parameters, yet the server answers 200 only when a `timestamp` is
        // present, so the signed URL must add one.
        val getUrl = RequestSecurityHelper.signGetRequest(ApiConfig.getApiUrl("/api/time/difference"), emptyMap(), key)
        val time = client.newCall(builder("/api/time/difference", user.token).url(getUrl).build()).execute().use {
            Gson().fromJson<ApiResponse<TimeDifferenceResponse>>(it.body!!.string(), ApiResponseTypes.TIME_DIFFERENCE.type)
        }
        assertEquals(200, time.code)
        // Client and server share this machine's clock, so the difference stays well under 10
        // seconds.
        assertTrue(Math.abs(time.data!!.differenceMs) < 10000)

        val body = form.body as FormBody
        // Assumes the form's fields are in the order code, sign; reversing the sign keeps its
        // length but breaks verification, so the server gives code 400.
        val changed = FormBody.Builder().add("code", body.value(0)).add("sign", body.value(1).reversed()).build()
        assertEquals(400, call(builder("/api/appUser/info", user.token).post(changed).build()).code)
    }

    @Test
    fun interceptorSignsGetQueryAndJsonPostHeaders() {
        val user = TestServer.signIn("13811110002", certified = false)
        val key = user.securityCode!!
        val sent = mutableListOf<Request>()
        // The network interceptor records each request after ApiSecurityInterceptor has rewritten
        // it, so `sent` holds what actually went out, in call order.
        val signing = OkHttpClient.Builder()
            .addInterceptor(ApiSecurityInterceptor(key))
            .addNetworkInterceptor { chain -> sent += chain.request(); chain.proceed(chain.request()) }
            .build()
        fun decoded(code: String?, sign: String?): Map<String, String> {
            // The sign covers only the `code` parameter under this user's key.
            assertTrue(MD5Util.verify(mapOf("code" to code!!), key, sign))
            return SecurityHelper.parseQueryString(AESUtil.decrypt(code, key))
        }

        // The space in the plain query must come back as "a b" from the encrypted `code`, next to
        // the added timestamp.
        val get = builder("/api/time/difference?note=a b", user.token).build()
        assertEquals(200, call(get, signing).code)
        val getParams = decoded(sent[0].url.queryParameter("code"), sent[0].url.queryParameter("sign"))
        assertEquals("a b", getParams["note"])
        assertTrue(getParams.containsKey("timestamp"))

        val post = builder("/api/appUser/info", user.token)
            .post("{\"appUserId\":\"${user.appUserId}\"}".toRequestBody("application/json".toMediaType())).build()
        assertEquals("13811110002", call(post, signing).data!!.mobilePhone)
        // For a JSON POST the interceptor puts `code` and `sign` in headers rather than in the
        // URL.
        assertEquals(user.appUserId, decoded(sent[1].header("code"), sent[1].header("sign"))["appUserId"])
    }
}
