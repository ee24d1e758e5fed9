/*
 * Runs NetWorkHelper against a local HttpServer: each request is recorded in seen as method,
 * header v and body, and answered with whatever reply returns. call() waits up to ten seconds for
 * one listener callback and turns it into "ok result" or "fail code", so outcomes compare as plain
 * strings. Tests swap reply to feed echoed, log-wrapped and Brotli answers, or error statuses.
 */
package com.calbetor.lib.base

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetWorkHelperTest {
    /**
     * By default the body is echoed back with status 200.
     */
    private var reply: (String) -> Pair<Int, ByteArray> = { 200 to "echo:$it".toByteArray() }
    private val seen = ArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, read back for url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // The v header is null for plain requests, and is 3 or 4 for the encrypted posts.
            seen += "${ex.requestMethod} ${ex.requestHeaders.getFirst("v")} $body"
            val (code, bytes) = reply(body)
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/x"
    private val ctx = RuntimeEnvironment.getApplication().also { appContext = it }

    @After
    fun stop() = server.stop(0)

    private fun call(run: (NetWorkListener) -> Unit): String {
        val latch = CountDownLatch(1)
        var result = ""
        run(object : NetWorkListener {
            override fun onRequestFailed(code: Int, message: String?) { result = "fail $code"; latch.countDown() }
            override fun onRequestSuccess(res: String?) { result = "ok $res"; latch.countDown() }
        })
        // A listener that never fires fails the test instead of hanging it.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result
    }

    // An uncompressed Brotli meta-block holding s
    private fun brotli(s: String): ByteArray {
        val d = s.toByteArray()
        val m = d.size - 1
        // Infix operators group left to right, so "ab" gives m = 1 and the bytes 16, 0, 16, then
        // the two data bytes and a closing 3.
        return byteArrayOf((m and 15 shl 4).toByte(), (m shr 4).toByte(), (m shr 12 or 16).toByte()) + d + 3.toByte()
    }

    @Test
    fun plainPostAndGet() {
        assertEquals("ok echo:{\"a\":1}", call { NetWorkHelper.makeHttpPostRequestWithoutEncrypt(url, "{\"a\":1}", it) })
        assertEquals("ok echo:", call { NetWorkHelper.makeHttpGetRequestWithoutEncry(ctx, url, it) })
        assertEquals(listOf("POST null {\"a\":1}", "GET null "), seen)
    }

    @Test
    fun encryptedPost() {
        // The server answers with log's output, and the encrypted post hands back the text it was
        // made from.
        reply = { 200 to NetWorkHelper.log("{\"r\":1}").toByteArray() }
        assertEquals("ok {\"r\":1}", call { NetWorkHelper.makeHttpPostRequest(url, false, JSONObject().put("uId", "u1"), it) })
        assertTrue(seen[0].startsWith("POST 3 "))
        // The record starts with the seven characters "POST 3 ", so the rest is the JSON body;
        // passing its params through log1 yields the fields the helper sent.
        val sent = JSONObject(NetWorkHelper.log1(JSONObject(seen[0].substring(7)).getString("params")))
        assertEquals("u1 android com.qualalor.solitaire 2.9.521 124 00000000-0000-0000-0000-000000000000",
            listOf("uId", "platform", "packageName", "versionName", "versionCode", "idfa").joinToString(" ") { sent.getString(it) })
        // encrypt off: the answer is passed as it came
        assertEquals("ok ${NetWorkHelper.log("{\"r\":1}")}", call { NetWorkHelper.makeHttpPostRequest(false, false, url, null, it) })

        // With the flag true the answer is log3 around Brotli data, and the listener gets the
        // decompressed text.
        reply = { 200 to NetWorkHelper.log3(brotli("{\"config\":{}}")) }
        assertEquals("ok {\"config\":{}}", call { NetWorkHelper.makeHttpPostRequest(url, true, null, it) })
        // The third request made in this test carries header v = 4.
        assertTrue(seen[2].startsWith("POST 4 "))
    }

    @Test
    fun failures() {
        assertEquals("fail -1", call { NetWorkHelper.makeHttpPostRequestWithoutEncrypt("", "{}", it) })
        assertEquals("fail -1", call { NetWorkHelper.makeHttpGetRequestWithoutEncry(ctx, "", it) })
        assertEquals("fail -1", call { NetWorkHelper.makeHttpPostRequest("", true, null, it) })
        // Empty URLs fail with -1 before anything reaches the server.
        assertTrue(seen.isEmpty())
        reply = { 200 to "not brotli".toByteArray() }
        // A 200 answer that is not Brotli still fails with -1 on the decoding path.
        assertEquals("fail -1", call { NetWorkHelper.makeHttpPostRequest(url, true, null, it) })
        reply = { 500 to "no".toByteArray() }
        // A non-200 status is passed on as the failure code by all three request kinds.
        assertEquals("fail 500", call { NetWorkHelper.makeHttpPostRequestWithoutEncrypt(url, "{}", it) })
        assertEquals("fail 500", call { NetWorkHelper.makeHttpGetRequestWithoutEncry(ctx, url, it) })
        assertEquals("fail 500", call { NetWorkHelper.makeHttpPostRequest(url, false, null, it) })
    }
}
