/*
 * Runs a Compose image-recognition app whose screens are chosen by a single Screen state held in
 * AppContent. Picking or taking an image stores its Uri and shows Preview. Analyzing then switches
 * to Loading, reads the Uri as Base64 and sends it through ImageRepository, then writes the
 * formatted text or an error message before switching to Result. A separate button runs a
 * connection test whose outcome goes to state and to a Toast. On the first launch only, a
 * preferences flag triggers a one-time permission request through the activity's launcher.
 */
package com.example.imagerecognizer

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only sets the Compose content; the launcher is a public property so checkAndRequestPermissions
 * can reach it by casting the context.
 */
class MainActivity: ComponentActivity() {
    /**
     * Registered in a property initializer, at construction, which meets the rule that result
     * launchers be registered before the activity starts; grantResults maps each requested
     * permission to whether it was granted.
     */
    val requestPermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grantResults ->
            if (grantResults.isNotEmpty() && !grantResults.all { it.value }) {
                // 權限被拒絕時目前不做處理
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every screen renders inside ImageRecognizerTheme, so they all read its Material
        // typography.
        setContent {
            ImageRecognizerTheme {
                AppContent()
            }
        }
    }
}

/**
 * All navigation and result state lives in plain remember here, so it survives recomposition but
 * is not saved across activity recreation.
 */
@Composable
fun AppContent() {
    // Setting this value is the only navigation mechanism; ImagePicker is the start screen.
    val currentScreen = remember { mutableStateOf<Screen>(Screen.ImagePicker) }
    // Initial placeholder; analyzeImage overwrites it on every path before switching to Result.
    val recognitionResult = remember { mutableStateOf("正在分析图片...") }
    // Stays null until showImagePreview stores a picked or captured image; Preview and retry read
    // it.
    val selectedImageUri = remember { mutableStateOf<Uri?>(null) }
    // Holds the latest connection-test text; the user sees the outcome through a Toast.
    val apiTestResult = remember { mutableStateOf<String?>(null) }
    // Starts false and is filled from preferences only inside the LaunchedEffect, after the first
    // composition.
    val isFirstLaunch = remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when AppContent leaves composition, which is why both
    // helpers rethrow CancellationException.
    val coroutineScope = rememberCoroutineScope()
    // One repository instance per composition, shared by analysis, retry and the API test.
    val repository = remember { ImageRepository() }
    val context = LocalContext.current

    // 检查权限和首次启动状态
    val sharedPreferences = remember { context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE) }

    // Keyed on Unit, so it runs once each time AppContent enters composition.
    LaunchedEffect(Unit) {
        // A missing key reads as true, so a fresh install counts as the first launch.
        isFirstLaunch.value = sharedPreferences.getBoolean("is_first_launch", true)
        if (isFirstLaunch.value) {
            // The flag is cleared before asking, so later launches never request again, whatever
            // the user answers.
            sharedPreferences.edit().putBoolean("is_first_launch", false).apply()
            // 仅在首次启动时请求权限
            // The context is cast to MainActivity inside this call, so LocalContext must be the
            // activity itself and not a wrapper.
            checkAndRequestPermissions(context)
        }
    }

    // Each branch renders one screen and its callbacks change currentScreen, which recomposes into
    // another branch. For example, picking an image leads to Preview, Analyze goes through Loading
    // to Result, and Back returns to ImagePicker. Retry reuses the stored Uri and does nothing if
    // it is null.
    when (val screen = currentScreen.value) {
        is Screen.ImagePicker -> ImagePickerScreen(
            onTakePhoto = { uri ->
                showImagePreview(selectedImageUri, currentScreen, uri)
            },
            onImageSelected = { uri ->
                showImagePreview(selectedImageUri, currentScreen, uri)
            },
            onTestApi = {
                testDoubaoApiConnection(coroutineScope, apiTestResult, repository, context)
            },
            onHelp = {
                currentScreen.value = Screen.Help
            }
        )
        is Screen.Result -> ResultScreen(
            result = recognitionResult.value,
            onBack = {
                currentScreen.value = Screen.ImagePicker
            },
            onRetry = {
                selectedImageUri.value?.let { uri ->
                    analyzeImage(
                        coroutineScope = coroutineScope,
                        currentScreen = currentScreen,
                        context = context,
                        repository = repository,
                        recognitionResult = recognitionResult,
                        uri = uri
                    )
                }
            }
        )
        is Screen.Loading -> LoadingScreen()
        is Screen.Preview -> {
            // showImagePreview stores the Uri before switching here, so the let body runs on that
            // path; with a null Uri the screen would be blank.
            selectedImageUri.value?.let { uri ->
                ImagePreviewScreen(
                    imageUri = uri,
                    onAnalyze = {
                        analyzeImage(
                            coroutineScope = coroutineScope,
                            currentScreen = currentScreen,
                            context = context,
                            repository = repository,
                            recognitionResult = recognitionResult,
                            uri = uri
                        )
                    },
                    onCancel = {
                        currentScreen.value = Screen.ImagePicker
                    }
                )
            }
        }
        is Screen.Help -> {
            HelpScreen(
                onBack = {
                    currentScreen.value = Screen.ImagePicker
                }
            )
        }
    }
}

/**
 * 测试豆包API连接
 */
private fun testDoubaoApiConnection(
    coroutineScope: CoroutineScope,
    apiTestResult: MutableState<String?>,
    repository: ImageRepository,
    context: Context
) {
    // Unless the scope is cancelled, this placeholder is replaced by the test result or the error text.
    apiTestResult.value = "正在测试API连接..."
    // The withContext(Dispatchers.Main) blocks below make sure each Toast is shown on the main
    // thread, whatever dispatcher this scope uses.
    coroutineScope.launch {
        try {
            // The returned string is stored and shown unchanged.
            val testResult = repository.testApiConnection()
            apiTestResult.value = testResult

            // 在主线程显示Toast提示测试结果
            withContext(Dispatchers.Main) {
                Toast.makeText(context, testResult, Toast.LENGTH_LONG).show()
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation propagates instead of being reported as a test failure
            // by the generic catch below.
            throw e
        } catch (e: Exception) {
            // A null e.message is printed as the word null by the string template.
            apiTestResult.value = "API连接测试失败：${e.message}"

            // 在主线程显示Toast提示测试结果
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "API测试失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * 检查并请求所需权限
 */
private fun checkAndRequestPermissions(context: Context) {
    // Collects only permissions not yet granted; if none remain, nothing is launched.
    val permissions = mutableListOf<String>()

    // 检查摄像头权限
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.CAMERA)
    }

    // 检查存储权限（根据Android版本不同）
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33 and above, image access is requested as READ_MEDIA_IMAGES.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
        }
    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        // On API 30 and below READ_EXTERNAL_STORAGE is requested; on API 31 and 32 no storage
        // permission is checked, so only CAMERA can be requested.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    // 如果有未授予的权限，则请求权限
    if (permissions.isNotEmpty()) {
        (context as MainActivity).requestPermissionsLauncher.launch(permissions.toTypedArray())
    }
}

/**
 * 显示图片预览
 */
private fun showImagePreview(
    selectedImageUri: MutableState<Uri?>,
    currentScreen: MutableState<Screen>,
    uri: Uri
) {
    // The Uri must be stored before switching screens, because the Preview branch reads it and
    // renders nothing when it is null.
    selectedImageUri.value = uri
    currentScreen.value = Screen.Preview
}

/**
 * 分析图片
 */
private fun analyzeImage(
    coroutineScope: CoroutineScope,
    currentScreen: MutableState<Screen>,
    context: Context,
    repository: ImageRepository,
    recognitionResult: MutableState<String>,
    uri: Uri
) {
    // Loading is shown before the work starts, and every path below, success, failure or
    // exception, ends by setting a result text and then switching to Result; a cancelled scope ends it.
    currentScreen.value = Screen.Loading
    // Everything in the launch runs on the scope's dispatcher, including reading the whole image
    // into memory.
    coroutineScope.launch {
        try {
            // Failures opening or reading the Uri throw here and reach the generic catch, which
            // uses the image-processing error prefix.
            val base64Image = uriToBase64(context, uri)
            // Returns a Result, so API-level failures arrive through onFailure rather than as
            // exceptions.
            val result = repository.analyzeImage(base64Image)

            // On success, a missing first choice is replaced by a fixed not-recognized text; the
            // text then goes through removeMarkdownTags before formatRecognitionResult.
            result.fold(
                onSuccess = { response ->
                    val content = response.choices.firstOrNull()?.message?.content
                        ?: "未能识别出内容"
                    val cleanedResult = repository.removeMarkdownTags(content)
                    recognitionResult.value = repository.formatRecognitionResult(cleanedResult)
                    currentScreen.value = Screen.Result
                },
                onFailure = { error ->
                    recognitionResult.value = when {
                        // A timeout is detected by type or by "timeout" anywhere in the message,
                        // ignoring case; a message such as "Read Timeout" gives the timeout text.
                        error is SocketTimeoutException ||
                                error.message?.contains("timeout", ignoreCase = true) == true ->
                            "分析超时：服务器响应时间过长，请稍后重试"
                        else -> "分析失败：${error.message}"
                    }
                    currentScreen.value = Screen.Result
                }
            )
        } catch (e: CancellationException) {
            // Rethrown so a cancelled scope ends the work without writing an error or switching
            // screens.
            throw e
        } catch (e: Exception) {
            // The timeout test matches onFailure, but other exceptions get a different prefix, so
            // the text tells a thrown error from a failed Result.
            recognitionResult.value = when {
                e is SocketTimeoutException ||
                        e.message?.contains("timeout", ignoreCase = true) == true ->
                    "分析超时：服务器响应时间过长，请稍后重试"
                else -> "处理图片时出错：${e.message}"
            }
            currentScreen.value = Screen.Result
        }
    }
}

/**
 * 加载动画屏幕
 */
@Composable
fun LoadingScreen() {
    // Centred spinner with a fixed caption and no cancel action; it stays until analyzeImage
    // switches to Result.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Spacer(modifier = Modifier.height(16.dp))
        Text("正在分析图片，请稍候...")
    }
}

/**
 * 将图片URI转换为Base64字符串
 */
private fun uriToBase64(context: Context, uri: Uri): String {
    // openInputStream can throw or return null; an IOException is wrapped with a fixed message,
    // other exceptions pass through unchanged.
    val inputStream = try {
        context.contentResolver.openInputStream(uri)
    } catch (e: IOException) {
        // 捕获IO异常并重新抛出
        throw IOException("无法打开图片文件", e)
    }

    // 使用use块包裹输入流，确保自动关闭；inputStream为null时抛出异常
    return inputStream?.use { stream ->
        // 读取字节数组并转换为Base64字符串
        val bytes = stream.readBytes()
        // java.util.Base64's basic encoder needs API 26 or higher on Android and emits no line
        // breaks, with = padding: 3 bytes become 4 characters and 4 bytes become 8.
        Base64.getEncoder().encodeToString(bytes)
    } ?: throw IOException("图片数据为空")
}

// 帮助屏幕
@Composable
fun HelpScreen(onBack: () -> Unit) {
    // Scaffold's innerPadding comes before the 16dp padding and the scroll modifier, so the text
    // starts below the top bar and scrolls inside the padded area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("帮助") },
                navigationIcon = { BackNavigationIcon(onBack) }
            )
        }
    ) { innerPadding ->
        // 帮助说明（可滑动）
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
                .semantics { contentDescription = "应用使用帮助" }
        ) {
            // trimIndent removes the shared leading indentation and the blank first and last lines
            // of the raw string.
            Text(
                text = """
                    首页有四个按钮：
                    · 从相册中选择图片：打开系统的图片选择器，选一张要识别的图片。
                    · 拍摄照片：打开相机拍一张照片。
                    · 测试API连接：发送一条简短的测试消息，用提示框显示API的回复或错误代码。
                    · 帮助：打开本页面。

                    选好或拍好图片后进入预览界面：
                    · 分析图片：把图片发送给豆包视觉模型识别，识别期间显示加载动画。
                    · 取消：放弃这张图片，回到首页。

                    识别结果分四部分显示：图片识别内容、数量及物体、生物详细信息、AI生图检测率，内容较长时可上下滑动。
                    · 重新识别：用同一张图片再识别一次。
                    · 返回首页：回到首页，左上角的返回按钮也一样。

                    使用前须设置API：地址、密钥和模型分别由 doubao.base.url、doubao.api.key、doubao.model.id 三项设置给出，没有密钥时请求会被拒绝。
                """.trimIndent(),
                lineHeight = 28.sp,
                style = MaterialTheme.typography.body1
            )
        }
    }
}

/**
 * Wraps content in the default MaterialTheme with no custom colors, shapes or typography.
 */
@Composable
fun ImageRecognizerTheme(content: @Composable () -> Unit) {
    MaterialTheme {
        content()
    }
}
