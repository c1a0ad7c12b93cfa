package com.example.imagerecognizer

import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import java.util.concurrent.TimeUnit

/**
 * The API for the Robolectric tests. RetrofitClient reads its settings once, so every test class
 * that launches MainActivity reads this object in a property, before its first screen makes an
 * ImageRepository.
 */
object MockApi {
    val server = MockWebServer().apply {
        start()
        System.setProperty("doubao.base.url", url("/api/v3/").toString())
        System.setProperty("doubao.api.key", "test-key")
    }

    // 清掉上一个测试留下的请求，按顺序返回这些响应
    fun answer(vararg responses: MockResponse) {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        server.dispatcher = QueueDispatcher().apply { responses.forEach { enqueueResponse(it) } }
    }

    fun reply(content: String): MockResponse = MockResponse().setBody(
        Gson().toJson(
            mapOf(
                "id" to "chatcmpl-1", "object" to "chat.completion", "created" to 1, "model" to "m",
                "choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to content), "finish_reason" to "stop")),
                "usage" to mapOf("prompt_tokens" to 1, "completion_tokens" to 1, "total_tokens" to 2)
            )
        )
    )
}
