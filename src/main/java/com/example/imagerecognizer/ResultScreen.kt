/*
 * Shows a recognition result as scrollable text with two fixed buttons underneath, and speaks the
 * result through AccessibilityUtils when the screen appears. ResultScreen builds the layout and
 * starts a one-time announcement. retryAction and backAction wrap the caller's callbacks so each
 * button speaks before handing control back. The extension properties and resultTextSemantics
 * supply the content descriptions that the semantics blocks attach. The two buttons and the
 * top-bar arrow only call the callbacks passed in, so navigation and re-recognition are handled by
 * the caller.
 */
package com.example.imagerecognizer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Holds no state of its own: result is displayed as given, and onBack and onRetry run only when
 * the user taps.
 */
@Composable
fun ResultScreen(
    result: String,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    // Read once during composition so that the effect and the click lambdas, which run outside
    // composition, can still reach a Context for announcements.
    val context = LocalContext.current

    // 可滑动的结果列表容器
    @Composable
    fun ScrollableColumn(
        modifier: Modifier = Modifier,
        content: @Composable ColumnScope.() -> Unit
    ) {
        // Gives the wrapped content its own remembered scroll state and stacks the children from
        // the top.
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top
        ) {
            content()
        }
    }

    // 结果页面加载完成后播报
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once when the screen enters composition, and
        // recomposition does not restart it. Results over 200 characters are summarised by their
        // line count instead of being read out. For example, a 350-character result on 5 lines is
        // announced as 5 items, while a 150-character result is spoken in full.
        val announceText = if (result.length > 200) {
            "识别已完成，共识别出${result.lines().size}个主要内容。" +
                    "您可以滑动屏幕查看详细信息，或点击返回按钮重新选择图片。"
        } else "识别结果：$result"

        // Waits half a second after the screen first composes before speaking. If the screen
        // leaves composition before then, the coroutine is cancelled and nothing is announced.
        delay(500L)
        AccessibilityUtils.announceForAccessibility(context, announceText)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("识别结果") },
                navigationIcon = { BackNavigationIcon(onBack) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .semantics { ResultSemantics },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 结果区域（可滑动）
            Column(
                modifier = Modifier
                    .weight(1f)  // 占据可用空间
                    .fillMaxWidth()
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())  // 垂直滑动修饰符
                    .semantics { ScrollSemantics },
                horizontalAlignment = Alignment.Start
            ){
                // Its description carries the full result text with the same prefix the
                // short-result announcement uses.
                Text( text = result,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.semantics { resultTextSemantics(result) },
                    lineHeight = 28.sp,
                    style = MaterialTheme.typography.body1
                )
            }

            // 按钮区域（固定在底部，不受滑动影响）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .semantics (mergeDescendants = true) { RowSemantics },
                verticalAlignment = Alignment.Top
            ) {
                // 重新识别按钮
                Button(
                    onClick = retryAction(onRetry, context),
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .padding(end = 8.dp)
                        .semantics { RetrySemantics }
                ) { Text("重新识别") }

                // 返回按钮
                Button(
                    onClick = backAction(onBack, context),
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .padding(start = 8.dp)
                        .semantics {BackSemantics }
                ) { Text("返回首页") }
            }
        }
    }
}

// 顶部栏的返回按钮
@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    // Calls onBack directly, so unlike the bottom back button it makes no spoken announcement.
    IconButton(onClick = onBack) {
        // The description gives screen readers a name for this button, which has an icon and no
        // text.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

// 先播报将要发生的操作，再执行回调
fun retryAction(onRetry: () -> Unit, context: Context): () -> Unit = {
    AccessibilityUtils.announceForAccessibility(context, "正在重新识别图片")
    onRetry()
}

/**
 * Follows the same pattern as retryAction: the announcement is requested before onBack runs, while
 * this screen is still current.
 */
fun backAction(onBack: () -> Unit, context: Context): () -> Unit = {
    AccessibilityUtils.announceForAccessibility(context, "返回首页")
    onBack()
}

/**
 * These are read as statements inside semantics { }, so each getter sets the description when it
 * is read.
 */
val SemanticsPropertyReceiver.ResultSemantics: Unit
    get() { contentDescription = "识别结果页面" }

val SemanticsPropertyReceiver.ScrollSemantics: Unit
    get() { contentDescription = "识别结果内容，可上下滑动查看" }

val SemanticsPropertyReceiver.RowSemantics: Unit
    get() { contentDescription = "操作按钮区域" }

val SemanticsPropertyReceiver.RetrySemantics: Unit
    get() { contentDescription = "重新识别当前图片的按钮" }

val SemanticsPropertyReceiver.BackSemantics: Unit
    get() { contentDescription = "返回首页的按钮" }

/**
 * A function rather than a property because the description depends on result, which the property
 * getters cannot take.
 */
fun SemanticsPropertyReceiver.resultTextSemantics(result: String) {
    contentDescription = "识别结果：$result"
}
