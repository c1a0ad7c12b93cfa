package com.example.imagerecognizer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val server = MockApi.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val requestsBefore = server.requestCount

    private fun redBitmap(): Bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun imageFile(): File = File(rule.activity.cacheDir, "photo.jpg").apply {
        outputStream().use { redBitmap().compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    // 点击按钮，把系统界面的结果交回应用
    private fun launchAndReturn(button: String, resultCode: Int, data: Intent) {
        rule.onNodeWithText(button).performClick()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, resultCode, data)
        rule.waitForIdle()
    }

    private fun pick(uri: Uri) = launchAndReturn("从相册中选择图片", Activity.RESULT_OK, Intent().setData(uri))

    private fun analyse(): String {
        rule.onNodeWithText("分析图片").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasResultText()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasResultText()).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
    }

    private fun hasResultText() = hasContentDescription("识别结果：", substring = true)

    @Test
    fun galleryImageIsAnalysedIntoFourSections() {
        MockApi.answer(MockApi.reply("## 1. 图片识别内容\n图片中是一只**橘猫**趴在窗台上。\n## 2. 数量及物体\n- 猫：1只\n- 花盆：2个\n" +
                "## 3. 生物详细信息\n- 俗名：橘猫\n- 学名：*Felis catus*\n## 4. AI生图检测率\nAI生成概率：5%"))
        launchAndReturn("从相册中选择图片", Activity.RESULT_CANCELED, Intent())
        rule.onNodeWithText("拍摄照片").assertExists()

        val file = imageFile()
        pick(Uri.fromFile(file))
        rule.onNodeWithText("取消").assertExists()
        assertEquals("1. 图片识别内容\n图片中是一只橘猫趴在窗台上。\n\n2. 数量及物体\n猫：1只\n花盆：2个\n\n" +
                "3. 生物详细信息\n俗名：橘猫\n学名：Felis catus\n\n4. AI生图检测率\nAI生成概率：5%", analyse())

        val request = server.takeRequest()
        assertEquals("/api/v3/chat/completions", request.path)
        assertEquals("Bearer test-key", request.getHeader("Authorization"))
        val sent = Gson().fromJson(request.body.readUtf8(), ImageRequest::class.java).messages.single().content
        assertTrue(sent[0].text!!.contains("4. AI生图检测率"))
        assertEquals("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(file.readBytes()), sent[1].image_url!!.url)
    }

    @Test
    fun photoIsStoredPreviewedAndAnalysed() {
        MockApi.answer(MockApi.reply("1. 图片识别内容\n画面是一片红色。"))
        launchAndReturn("拍摄照片", Activity.RESULT_OK, Intent().putExtra("data", redBitmap()))
        rule.onNodeWithText("分析图片").assertExists()
        assertTrue(analyse().startsWith("1. 图片识别内容\n画面是一片红色。\n\n2. 数量及物体"))

        val sent = Gson().fromJson(server.takeRequest().body.readUtf8(), ImageRequest::class.java)
        val stored = Base64.getDecoder().decode(sent.messages.single().content[1].image_url!!.url.substringAfter("base64,"))
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), stored.take(2))
    }

    @Test
    fun previewCancelGoesBackToPicker() {
        pick(Uri.fromFile(imageFile()))
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("从相册中选择图片").assertExists()
        assertEquals(0, server.requestCount - requestsBefore)
    }

    @Test
    fun resultRetriesTheSameImageAndGoesBack() {
        MockApi.answer(MockApi.reply("画面一"), MockApi.reply("画面二"), MockApi.reply("画面三"))
        pick(Uri.fromFile(imageFile()))
        analyse()
        rule.onNodeWithText("重新识别").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("画面二", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val first = server.takeRequest().body.readUtf8()
        assertEquals(first, server.takeRequest().body.readUtf8())

        rule.onNodeWithText("返回首页").performClick()
        rule.onNodeWithText("从相册中选择图片").assertExists()
        pick(Uri.fromFile(imageFile()))
        analyse()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("从相册中选择图片").assertExists()
    }

    @Test
    fun analysisErrorsEndOnTheResultScreen() {
        MockApi.answer(MockResponse().setResponseCode(500), MockResponse().setStatus("HTTP/1.1 504 Gateway Timeout"))
        val image = Uri.fromFile(imageFile())
        val errors = listOf(
            image to "分析失败：API request failed: Server Error",
            image to "分析超时：服务器响应时间过长，请稍后重试",
            Uri.fromFile(File(rule.activity.cacheDir, "missing.jpg")) to "处理图片时出错：无法打开图片文件"
        )
        for ((uri, text) in errors) {
            pick(uri)
            assertEquals(text, analyse())
            rule.onNodeWithText("返回首页").performClick()
        }
    }

    // The Toast is posted to the main looper, which waitUntil alone doesn't run
    private fun latestToast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun apiTestShowsTheReplyOrTheError() {
        MockApi.answer(MockApi.reply("连接正常"), MockResponse().setResponseCode(401))
        rule.onNodeWithText("测试API连接").performClick()
        rule.waitUntil(5_000) { latestToast() == "连接正常" }
        val sent = Gson().fromJson(server.takeRequest().body.readUtf8(), ImageRequest::class.java)
        assertEquals("text", sent.messages.single().content.single().type)

        rule.onNodeWithText("测试API连接").performClick()
        rule.waitUntil(5_000) { latestToast() == "401 Client Error" }
    }

    @Test
    fun helpTellsHowToUseTheAppAndGoesBack() {
        rule.onNodeWithText("帮助").performClick()
        rule.onNodeWithText("重新识别：用同一张图片再识别一次。", substring = true).assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("从相册中选择图片").assertExists()
    }

    // 读屏软件双击按钮，执行的是按钮的语义点击操作
    @Test
    fun screenReaderClickOpensWhatATapOpens() {
        rule.onNodeWithText("帮助").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("从相册中选择图片").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun resultIsAnnouncedOnlyWithAccessibilityOn() {
        MockApi.answer(MockApi.reply("画面一"), MockApi.reply("画面一"))
        val accessibility = shadowOf(rule.activity.getSystemService(AccessibilityManager::class.java))
        accessibility.setEnabled(true)
        pick(Uri.fromFile(imageFile()))
        analyse()
        rule.waitUntil(5_000) {
            accessibility.sentAccessibilityEvents.any {
                it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT && it.text.toString().contains("识别结果：1. 图片识别内容\n画面一")
            }
        }

        accessibility.setEnabled(false)
        val sent = accessibility.sentAccessibilityEvents.size
        rule.onNodeWithText("返回首页").performClick()
        pick(Uri.fromFile(imageFile()))
        analyse()
        rule.mainClock.advanceTimeBy(1_000)
        assertEquals(sent, accessibility.sentAccessibilityEvents.size)
    }
}
