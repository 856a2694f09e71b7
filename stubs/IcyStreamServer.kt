// Stand-in for the radio station's server: an ICY stream on 127.0.0.1 of silent MP3 frames with a
// metadata block after every metaInt bytes, each title in 3 blocks in a row.
package stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class IcyStreamServer(private vararg val titles: String, private val metaInt: Int = 4000) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()
    val url = "http://127.0.0.1:${server.localPort}/stream"

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = try { server.accept() } catch (e: IOException) { break }
                clients += client
                thread(isDaemon = true) {
                    try { client.use { serve(it) } } catch (e: IOException) { /* the client went away */ }
                }
            }
        }
    }

    private fun serve(client: Socket) {
        val request = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        while (!request.readLine().isNullOrEmpty()) { }
        val out = client.getOutputStream().buffered()
        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: $metaInt\r\n\r\n".toByteArray())
        var block = 0
        var framePos = 0
        val frameHeader = intArrayOf(0xFF, 0xFB, 0x90, 0x64)
        while (!server.isClosed) {
            // 128 kbit/s, 44.1 kHz frames of 417 bytes: the header FF FB 90 64, then silence.
            repeat(metaInt) {
                out.write(frameHeader.getOrElse(framePos) { 0 })
                framePos = (framePos + 1) % 417
            }
            val title = titles[minOf(block++ / 3, titles.size - 1)]
            val text = "StreamTitle='$title';".toByteArray()
            val length = (text.size + 15) / 16
            out.write(length)
            out.write(text.copyOf(length * 16))
            out.flush()
        }
    }

    override fun close() {
        server.close()
        clients.forEach { it.close() }
    }
}
