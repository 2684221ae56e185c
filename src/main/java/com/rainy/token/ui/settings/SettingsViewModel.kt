/*
 * Backs the settings screen: it loads credential status lines into one UI state flow and holds the
 * local proxy controls, meaning the on/off switch, the chosen upstream target with its model list
 * and selected model, and a stream probe for debugging. The chosen target routes every model call:
 * both Trae targets go to the Trae model provider, every other target goes to the WorkBuddy
 * provider, and the region comes from the target. The probe methods open a streaming chat and read
 * a bounded sample on the IO dispatcher. They then fold the event frames into a short summary and
 * a raw dump, published as two separate flows. The proxy key is made once per process in the
 * companion, so the key used to start the server matches the key shown.
 */
package com.rainy.token.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.data.proxy.LocalProxyServer
import com.rainy.token.data.proxy.ProviderRegion
import com.rainy.token.data.proxy.ProxyServerConfig
import com.rainy.token.data.proxy.ProxyUpstreamStream
import com.rainy.token.data.proxy.TraeChatProxy
import com.rainy.token.data.proxy.TraeModelProvider
import com.rainy.token.data.proxy.WorkBuddyChatProxy
import com.rainy.token.data.proxy.WorkBuddyModelProvider
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 设置中心 ViewModel：凭据状态与本机代理设置。 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val credentialRepository: CredentialRepository,
    private val localProxyServer: LocalProxyServer,
    private val traeChatProxy: TraeChatProxy,
    private val workBuddyChatProxy: WorkBuddyChatProxy,
    private val traeModelProvider: TraeModelProvider,
    private val workBuddyModelProvider: WorkBuddyModelProvider
) : ViewModel() {

    /**
     * Holds the loading flag and the credential lines; only refresh writes it.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /** 本机文本转换接口运行状态。 */
    val proxyRunning: StateFlow<Boolean> = localProxyServer.isRunning
    /** 手机端生成的默认文本接口密钥；每个进程一把，与同进程内运行的代理所校验的一致。 */
    val proxyApiKey: StateFlow<String> = MutableStateFlow(processProxyKey)
    /**
     * Last start failure message; a successful start or any stop clears it.
     */
    private val _proxyError = MutableStateFlow<String?>(null)
    val proxyError: StateFlow<String?> = _proxyError.asStateFlow()
    /** 探针摘要行（精简可读）。 */
    private val _proxyDebug = MutableStateFlow<String?>(null)
    val proxyDebug: StateFlow<String?> = _proxyDebug.asStateFlow()
    /** 探针原始帧串（调试明细）。 */
    private val _proxyDebugRaw = MutableStateFlow<String?>(null)
    val proxyDebugRaw: StateFlow<String?> = _proxyDebugRaw.asStateFlow()
    /** 可选的上游类型。 */
    val proxyTargets: List<ProxyTarget> = ProxyTarget.entries
    private val _selectedProxy = MutableStateFlow(ProxyTarget.TRAE_CN)
    val selectedProxy: StateFlow<ProxyTarget> = _selectedProxy.asStateFlow()
    /** 当前上游的模型列表。 */
    private val _proxyModels = MutableStateFlow(traeModelProvider.models.value)
    val proxyModels: StateFlow<List<TraeModelProvider.TraeModel>> = _proxyModels.asStateFlow()
    /**
     * Selected model for the CN region, matching the default target.
     */
    private val _proxyModel = MutableStateFlow(traeModelProvider.selectedFor(ProviderRegion.CN))
    val proxyModel: StateFlow<String> = _proxyModel.asStateFlow()

    /**
     * Parser used only for the probe's request body and event frames.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Credential statuses start loading as soon as the ViewModel is created.
     */
    init {
        refresh()
    }

    /** 开关：点亮时启动代理，熄灭时停止。 */
    fun setProxyEnabled(enabled: Boolean) {
        // start returns a Result: success clears any earlier error, and failure shows the
        // exception message or a fixed fallback text.
        if (enabled) {
            localProxyServer.start(
                ProxyServerConfig(apiKey = proxyApiKey.value)
            )
                .onSuccess { _proxyError.value = null }
                .onFailure { _proxyError.value = it.message ?: "代理网关启动失败" }
        } else {
            // Stopping reports no error, so a stale start failure is cleared as well.
            localProxyServer.stop()
            _proxyError.value = null
        }
    }

    /** 切换上游，并恢复该上游的模型列表与已选模型。 */
    fun selectProxy(target: ProxyTarget) {
        _selectedProxy.value = target
        val region = target.region()
        // Both Trae targets share one model list; only the saved selection is looked up per
        // region.
        _proxyModels.value = when (target) {
            ProxyTarget.TRAE_CN, ProxyTarget.TRAE_INTL -> traeModelProvider.models.value
            else -> workBuddyModelProvider.models.value
        }
        _proxyModel.value = when (target) {
            ProxyTarget.TRAE_CN, ProxyTarget.TRAE_INTL -> traeModelProvider.selectedFor(region)
            else -> workBuddyModelProvider.selectedFor(region)
        }
    }

    /** 选择当前上游的转换模型，按区域分别保存。 */
    fun selectProxyModel(id: String) {
        // The choice is saved under the target's region, so it is restored by selectProxy when
        // this target is picked again.
        val target = _selectedProxy.value
        val region = target.region()
        when (target) {
            ProxyTarget.TRAE_CN, ProxyTarget.TRAE_INTL ->
                traeModelProvider.setSelectedFor(region, id)

            else -> workBuddyModelProvider.setSelectedFor(region, id)
        }
        // Sets the shown model directly instead of reading it back from the provider.
        _proxyModel.value = id
    }

    /** 刷新当前上游与区域对应的模型列表。 */
    fun refreshProxyModels() {
        // The target and region are captured before launching. The list is shown only if that
        // target is still selected when the refresh ends.
        val target = _selectedProxy.value
        val region = target.region()
        viewModelScope.launch {
            val ok = when (target) {
                ProxyTarget.TRAE_CN, ProxyTarget.TRAE_INTL ->
                    traeModelProvider.refreshFor(region)

                else -> workBuddyModelProvider.refreshFor(region)
            }
            // If the user switched target while the refresh ran, the result is dropped so another
            // upstream's list is not shown.
            if (_selectedProxy.value == target) _proxyModels.value = when (target) {
                ProxyTarget.TRAE_CN, ProxyTarget.TRAE_INTL -> traeModelProvider.models.value
                else -> workBuddyModelProvider.models.value
            }
            // A failure is reported even when the list was dropped; the provider's current list
            // stays in place.
            if (!ok) _proxyDebug.value = "模型列表更新失败（当前显示内置列表）"
        }
    }

    /** 探测 Trae CN 上游能否返回流式输出。 */
    fun testTraeStream() {
        viewModelScope.launch {
            // Both debug flows are cleared first so an earlier probe's output is not mixed with
            // this one.
            _proxyDebug.value = "正在请求 Trae CN 流..."
            _proxyDebugRaw.value = null
            // Uses the CN model selection, whatever target is currently selected.
            val model = traeModelProvider.selectedFor(ProviderRegion.CN)
            // 短提示、短输出。
            val body = """{"model":"$model","stream":true,"messages":[{"role":"user","content":"只回复OK两个字"}],"max_tokens":100}"""
            try {
                val stream = traeChatProxy.openStreamingChat(body, accountId = null, region = ProviderRegion.CN)
                // A null stream is reported as missing setup or login and ends the probe with no
                // raw text.
                if (stream == null) {
                    _proxyDebug.value = "Trae CN 未配置或未登录"
                    return@launch
                }
                // The request line is only shown in the dump; the stream is already open at this
                // point.
                val result = readStreamSample(
                    stream = stream,
                    label = "Trae CN",
                    requestBody = body,
                    requestLine = "POST https://trae-api-cn.mchost.guru/api/agent/v3/llm_utils_chat"
                )
                _proxyDebug.value = result.summary
                _proxyDebugRaw.value = result.raw
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure becomes one summary line, and the raw flow stays empty.
                _proxyDebug.value = "Trae CN 异常：${e.message ?: "未知错误"}"
                _proxyDebugRaw.value = null
            }
        }
    }

    /** 探测 WorkBuddy CN 上游能否返回流式输出。 */
    fun testWorkBuddyStream() {
        // Same steps as testTraeStream, but with the WorkBuddy proxy and model provider.
        viewModelScope.launch {
            _proxyDebug.value = "正在请求 WorkBuddy CN 流..."
            _proxyDebugRaw.value = null
            val model = workBuddyModelProvider.selectedFor(ProviderRegion.CN)
            // 短提示、短输出。
            val body = """{"model":"$model","stream":true,"messages":[{"role":"user","content":"只回复OK两个字"}],"max_tokens":100}"""
            try {
                val stream = workBuddyChatProxy.openStreamingChat(body, accountId = null, region = ProviderRegion.CN)
                if (stream == null) {
                    _proxyDebug.value = "WorkBuddy CN 未配置或未登录"
                    return@launch
                }
                val result = readStreamSample(
                    stream = stream,
                    label = "WorkBuddy CN",
                    requestBody = body,
                    requestLine = "POST https://copilot.tencent.com/v2/chat/completions"
                )
                _proxyDebug.value = result.summary
                _proxyDebugRaw.value = result.raw
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _proxyDebug.value = "WorkBuddy CN 异常：${e.message ?: "未知错误"}"
                _proxyDebugRaw.value = null
            }
        }
    }

    /**
     * 读取上游流前若干行：[StreamProbeResult.summary] 为聚合摘要，
     * [StreamProbeResult.raw] 为请求信息与原始行明细。
     */
    private suspend fun readStreamSample(
        stream: ProxyUpstreamStream,
        label: String,
        requestBody: String,
        requestLine: String
    ): StreamProbeResult = withContext(Dispatchers.IO) {
        // lines keeps only response lines for the summary, while raw also holds the status and
        // request header text.
        val lines = mutableListOf<String>()
        val raw = StringBuilder()
        raw.append("$label HTTP ${stream.status} Content-Type=${stream.contentType}\n")
        raw.append("请求: $requestLine\n")
        raw.append("请求体: $requestBody\n")
        raw.append("---- 上游响应原始帧 ----\n")
        // The finally closes the stream even when reading throws; the exception still reaches the
        // caller's catch.
        try {
            val reader = stream.input.bufferedReader()
            // 最多读 120 行；遇到 [DONE] 或原始帧超过 12000 字符即停止。
            for (i in 0 until 120) {
                val line = reader.readLine() ?: break
                lines.add(line)
                raw.append(line).append("\n")
                // The limit is checked after the line is appended, and the header text counts
                // toward it. Example: with raw at 11990 chars, a 50-char line is kept and reading
                // stops at 12041.
                if (line.trim() == "data: [DONE]" || raw.length > 12_000) break
            }
        } finally {
            // 关闭上游流。
            stream.close()
        }
        // The summary is built after the stream is closed, from the lines already read.
        val summary = summarizeProbe(label, stream.status, stream.contentType, requestBody, requestLine, lines)
        StreamProbeResult(summary, raw.toString())
    }

    /**
     * 把探针读到的事件帧聚合为可读摘要：请求体结构（model / messages 数 /
     * stream / tools 数）、事件总数、上游识别到的模型、累积文本（截断）、usage、出现的错误。
     */
    private fun summarizeProbe(
        label: String,
        status: Int,
        contentType: String,
        requestBody: String,
        requestLine: String,
        lines: List<String>
    ): String = buildString {
        append("$label 探针摘要")
        // 请求体结构摘要：解析失败只省略，不影响探针。
        append("\n请求: $requestLine")
        // When the body is not a JSON object this block just ends, and a parse exception is
        // swallowed, so the header ends with the request line alone.
        runCatching {
            val obj = json.parseToJsonElement(requestBody) as? JsonObject ?: return@runCatching
            // A missing or non-primitive field shows ?, and a missing messages array shows 0.
            val model = (obj["model"] as? JsonPrimitive)?.contentOrNull ?: "?"
            val msgs = obj["messages"] as? JsonArray
            val stream = (obj["stream"] as? JsonPrimitive)?.contentOrNull ?: "?"
            append("\n  模型=$model · messages=${msgs?.size ?: 0} · stream=$stream")
            val tools = obj["tools"] as? JsonArray
            if (tools != null) append(" · tools=${tools.size}")
        }
        append("\n回复: HTTP $status · $contentType")
        var events = 0
        val modelNames = mutableSetOf<String>()
        val textDeltas = mutableListOf<String>()
        val usages = mutableListOf<String>()
        val errors = mutableListOf<String>()
        // Only SSE data lines count. Other lines, the [DONE] marker and data that is not a JSON
        // object are skipped and not counted as events.
        for (line in lines) {
            val trimmed = line.trim()
            if (!trimmed.startsWith("data:")) continue
            val data = trimmed.removePrefix("data:").trim()
            if (data == "[DONE]") continue
            val event = runCatching { json.parseToJsonElement(data) as? JsonObject }.getOrNull() ?: continue
            events++
            // 累积文本（choices / data / message / content / text 字段）。
            collectProbeText(event, textDeltas)
            collectProbeModel(event, modelNames)
            collectProbeUsage(event, usages)
            (event["error"] as? JsonObject)?.let {
                // Uses the error's message, or the whole error object as JSON text when it has
                // none.
                errors += (it["message"] as? JsonPrimitive)?.contentOrNull ?: it.toString()
            }
        }
        if (events > 0) append("\n事件帧: $events")
        if (modelNames.isNotEmpty()) append("\n模型: ${modelNames.joinToString(" / ")}")
        if (textDeltas.isNotEmpty()) {
            // Fragments are joined with no separator because they are stream deltas; newlines
            // become spaces and only 200 chars are kept. Example: deltas O and K give OK.
            val text = textDeltas.joinToString("").trim().ifBlank { "(空)" }
            append("\n文本(截断): ${text.replace("\n", " ").take(200)}")
        }
        // distinct drops repeats, such as the same totals sent in several frames.
        if (usages.isNotEmpty()) append("\n用量: ${usages.distinct().joinToString(" · ")}")
        // Only the first two errors are shown.
        if (errors.isNotEmpty()) append("\n错误: ${errors.take(2).joinToString(" | ")}")
    }

    /** 从一个响应事件里收集文本片段（choices 的 delta / message，以及 data / message / content / text）。 */
    private fun collectProbeText(event: JsonObject, out: MutableList<String>) {
        // Recursive helper: string primitives are added as they are, objects give their content
        // and text strings and then recurse into delta, and arrays recurse into each element;
        // numbers, booleans and null add nothing.
        fun add(v: JsonElement) {
            when (v) {
                is JsonPrimitive -> if (v.isString) out.add(v.content)
                is JsonObject -> {
                    (v["content"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let(out::add)
                    (v["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let(out::add)
                    (v["delta"] as? JsonObject)?.let { add(it) }
                }
                is JsonArray -> v.forEach { add(it) }
            }
        }
        (event["data"] as? JsonObject)?.let { add(it) }
        // Top-level content and text may be a string, object or array, so they go through add
        // without a type check.
        event["content"]?.let { add(it) }
        event["text"]?.let { add(it) }
        (event["message"] as? JsonObject)?.let { add(it) }
        (event["choices"] as? JsonArray)?.forEach { choice ->
            val c = choice as? JsonObject ?: return@forEach
            (c["delta"] as? JsonObject)?.let { add(it) }
            (c["message"] as? JsonObject)?.let { add(it) }
        }
    }

    /**
     * Takes non-blank values of six keys at this level, then recurses into nested data and message
     * objects; the set drops names repeated across frames.
     */
    private fun collectProbeModel(event: JsonObject, out: MutableSet<String>) {
        listOf("model_name", "modelName", "config_name", "model", "provider_model_name", "modelProviderName")
            .forEach { key ->
                (event[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let(out::add)
            }
        (event["data"] as? JsonObject)?.let { collectProbeModel(it, out) }
        (event["message"] as? JsonObject)?.let { collectProbeModel(it, out) }
    }

    private fun collectProbeUsage(event: JsonObject, out: MutableList<String>) {
        // usage is preferred over token_usage; when neither is an object the frame adds nothing.
        val usage = event["usage"] as? JsonObject ?: event["token_usage"] as? JsonObject ?: return
        // Takes each primitive's text, so a number and a quoted number print the same. Example:
        // prompt_tokens 5 and total_tokens 7 add 输入=5 and 合计=7.
        fun num(key: String, label: String) {
            (usage[key] as? JsonPrimitive)?.content?.let { out += "$label=$it" }
        }
        num("prompt_tokens", "输入")
        num("completion_tokens", "输出")
        num("total_tokens", "合计")
    }

    /** 重新读取全部凭据状态。 */
    fun refresh() {
        viewModelScope.launch {
            // Loading is set before the repository reads and is cleared in the same update that
            // stores the new lines.
            _uiState.update { it.copy(loading = true) }
            val lines = credentialRepository.statusForAll().map { status ->
                // 多账号服务取该服务下的账号条数，其它服务为 0。
                val accountCount = if (ServiceType.isMultiAccount(status.service)) {
                    // Costs one extra accountsFor read for each multi-account service.
                    credentialRepository.accountsFor(status.service).size
                } else {
                    0
                }
                CredentialStatusLine(status, accountCount)
            }
            _uiState.update { it.copy(loading = false, credentialStatuses = lines) }
        }
    }

    /**
     * The key is the prefix rainy- plus the first 16 of the 32 hex chars left after the dashes are
     * removed from a random UUID.
     */
    private companion object {
        /** The running server keeps the key it started with, so a reopened screen must show the same one. */
        val processProxyKey: String = generateProxyKey()

        /** 生成代理认证密钥。 */
        private fun generateProxyKey(): String =
            "rainy-" + UUID.randomUUID().toString().replace("-", "").take(16)
    }
}
