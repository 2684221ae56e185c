// Stands in for the app's own release feed on rainytoken.app: GET /releases/latest.json describes the release
// a test seeds, and GET /releases/RainyToken-<version>.apk serves that release's APK bytes.
package com.rainy.token.stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class UpdateStub : StubService {
    class Release(val versionName: String, val versionCode: Int, val notes: String, val apk: ByteArray)

    /** The newest published release; null means the feed is missing (404). */
    @Volatile
    var release: Release? = null

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (host != HOST) return null
        val r = release ?: return json("""{"error":"no release"}""", 404)
        val apkPath = "/releases/RainyToken-${r.versionName}.apk"
        return when (request.requestUrl?.encodedPath) {
            "/releases/latest.json" -> json(
                buildJsonObject {
                    put("versionName", r.versionName)
                    put("versionCode", r.versionCode)
                    put("downloadUrl", "https://$HOST$apkPath")
                    put("notes", r.notes)
                }.toString()
            )
            apkPath -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(r.apk))
            else -> null
        }
    }

    companion object {
        const val HOST = "rainytoken.app"
    }
}
