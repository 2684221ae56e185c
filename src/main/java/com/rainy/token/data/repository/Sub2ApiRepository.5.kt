package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class Sub2ApiRepository(
    private val okHttpClient: OkHttpClient,
    private val json: Json
) {
    // —— 站点信息（登录页预览）——
    /** 读取站点名称/Logo：优先公开 settings（兼容不同部署），失败再用首页 title/favicon 兜底。 */
    suspend fun fetchSiteInfo(base: String): PanelSiteInfo? = withContext(Dispatchers.IO) {
        val b = normalizeBase(base)
        if (b.isBlank()) return@withContext null
        runCatching {
            okHttpClient.newCall(Request.Builder().url("$b/api/v1/public/settings").get().build())
                .execute().use { resp ->
                    if (resp.isSuccessful) {
                        val root = json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject
                        // Panels either wrap settings in "data" or return them at the root, so the
                        // root is used when "data" is absent.
                        val data = root["data"]?.jsonObject ?: root
                        val name = data.scalar("system_name", "site_name", "logo_text", "title")
                        val logo = data.scalar("system_logo", "logo", "favicon")
                            ?.let { if (it.startsWith("http")) it else "$b$it" }
                        if (name.isNullOrBlank()) null else PanelSiteInfo(name, logo)
                    } else null
                }
        }.getOrNull()?.let { return@withContext it }
        // 兜底：首页 HTML 的 <title> 与 favicon
        return@withContext runCatching {
            okHttpClient.newCall(Request.Builder().url(b).get().build()).execute().use { resp ->
                val html = resp.body?.string().orEmpty().take(200_000)
                val title = Regex("<title[^>]*>([^<]+)</title>").find(html)?.groupValues?.get(1)?.trim()
                // Tried in both attribute orders, rel before href and href before rel; only
                // double-quoted values match.
                val icon = Regex("rel=\"(?:icon|shortcut icon)\"[^>]*href=\"([^\"]+)\"").find(html)
                    ?.groupValues?.get(1)
                    ?: Regex("href=\"([^\"]+)\"[^>]*rel=\"(?:icon|shortcut icon)\"").find(html)?.groupValues?.get(1)
                // Without a title the result is null even when an icon was found.
                if (title.isNullOrBlank()) null
                else PanelSiteInfo(title, icon?.let { if (it.startsWith("http")) it else "$b$it" })
            }
        }.getOrNull()
    }

    // —— 面板登录：返回去掉 Bearer 前缀的 Token ——
    suspend fun loginPanel(base: String, email: String, password: String, totp: String): Result<String> =
        withContext(Dispatchers.IO) {
            val b = normalizeBase(base)
            // The TOTP may be blank; only base, email and password are required.
            if (b.isBlank() || email.isBlank() || password.isBlank()) {
                return@withContext Result.failure(RepositoryError.InvalidCredential("请先填写实例地址、邮箱与密码"))
            }
            val cred = Credential.Sub2ApiCredential(ServiceType.SUB2API, b, email, password)
            val auth = resolveAuth(b, cred, totp)
                ?: return@withContext Result.failure(
                    RepositoryError.InvalidCredential("登录失败：请检查邮箱/密码；若开启了二次验证请改用网页登录"),
                )
            // Only an exact, case-sensitive "Bearer " prefix is stripped.
            val token = auth.value.removePrefix("Bearer ").trim()
            if (token.isBlank()) Result.failure(RepositoryError.InvalidCredential("登录响应中未找到 Token"))
            else Result.success(token)
        }

}
