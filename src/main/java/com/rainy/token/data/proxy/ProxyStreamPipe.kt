/*
 * Copies an upstream byte stream into this output in 8192-byte chunks, flushing each one so
 * clients see data as it arrives. The upstream is closed even if reading or writing throws.
 */
package com.rainy.token.data.proxy

import java.io.OutputStream

/** 把上游字节流逐块透传到输出流，每块写完立即 flush；结束后关闭上游。 */
internal suspend fun OutputStream.pipeUpstream(stream: ProxyUpstreamStream) {
    try {
        val buf = ByteArray(8192)
        val input = stream.input
        while (true) {
            val n = input.read(buf)
            // A negative read count marks the end of the stream.
            if (n < 0) break
            write(buf, 0, n)
            flush()
        }
    } finally {
        stream.close()
    }
}
