/*
 * Checks a remote feed for a newer release and downloads the package file into the app cache.
 * checkForUpdate decodes the feed into UpdateInfo and returns it only when its versionCode is
 * higher than BuildConfig.VERSION_CODE. The caller then passes that UpdateInfo to downloadApk,
 * which streams the file to cacheDir/updates and reports progress. Both methods run on the IO
 * dispatcher and map HTTP and IO errors to RepositoryError; checkForUpdate also maps decoding
 * errors.
 */
package com.rainy.token.data.repository

import android.content.Context
import com.rainy.token.BuildConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 版本更新：读取发布源 [FEED_URL] 上的最新版本描述，比当前 versionCode 新时返回 [UpdateInfo]；
 * 安装包下载到 `cacheDir/updates/`（FileProvider 的 updates 路径）。
 */
@Singleton
class UpdateRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    @ApplicationContext private val context: Context,
) {
    /** 发布源中的一个版本。 */
    @Serializable
    data class UpdateInfo(
        val versionName: String,
        val versionCode: Int,
        val downloadUrl: String,
        val notes: String = "",
    )

    /**
     * Extra fields in the feed are ignored. versionName, versionCode and downloadUrl must be
     * present or decoding fails, while notes defaults to empty.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 成功时返回更新信息；已是最新版本时返回 null。 */
    suspend fun checkForUpdate(): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        try {
            okHttpClient.newCall(Request.Builder().url(FEED_URL).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.failure(RepositoryError.ServerError(response.code))
                val info = json.decodeFromString<UpdateInfo>(response.body?.string().orEmpty())
                // Equal codes count as up to date: a feed of 42 against an installed 42 returns
                // success(null), while a feed of 43 returns the info.
                Result.success(info.takeIf { it.versionCode > BuildConfig.VERSION_CODE })
            }
        } catch (e: IOException) {
            Result.failure(RepositoryError.Network(e))
        } catch (e: SerializationException) {
            // A blank or malformed feed body ends up here as MALFORMED_RESPONSE.
            Result.failure(RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, e.message ?: "bad feed"))
        }
    }

    /** 下载安装包，逐块回报（已下载字节, 总字节；总数未知时为 -1）。 */
    suspend fun downloadApk(info: UpdateInfo, onProgress: (downloaded: Long, total: Long) -> Unit): Result<File> =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // The name depends only on versionName, so downloading the same version again
            // overwrites the earlier file.
            val file = File(dir, "RainyToken-${info.versionName}.apk")
            try {
                okHttpClient.newCall(Request.Builder().url(info.downloadUrl).build()).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        // This return happens before the output file is opened, so a failed status
                        // creates no file.
                        return@withContext Result.failure(RepositoryError.ServerError(response.code))
                    }
                    // contentLength is -1 when the server sends no length, and that value is
                    // passed to onProgress as the unknown total.
                    val total = body.contentLength()
                    var downloaded = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                downloaded += n
                                // onProgress runs on the IO thread after every chunk of up to 64
                                // KiB, not on the caller's thread.
                                onProgress(downloaded, total)
                            }
                        }
                    }
                }
                Result.success(file)
            } catch (e: IOException) {
                // 半截文件不能拿去安装。
                file.delete()
                Result.failure(RepositoryError.Network(e))
            }
        }

    companion object {
        /** 发布源：最新版本的描述 JSON。 */
        const val FEED_URL = "https://rainytoken.app/releases/latest.json"
    }
}
