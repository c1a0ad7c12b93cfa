/*
 * Shows a centered column of four equal-width buttons: pick an image from the gallery, take a
 * photo, test the API connection, or open help. Gallery and camera results come back through
 * activity result launchers, and both hand a Uri to the caller and announce the outcome to
 * accessibility services. The camera contract yields only a Bitmap, so bitmapToUri first saves it
 * to the media store to get a Uri. Each button repeats its action in a semantics onClick with its
 * own spoken label.
 */
package com.example.imagerecognizer

import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// 选图界面
@Composable
fun ImagePickerScreen(
    onImageSelected: (Uri) -> Unit,
    onTakePhoto: (Uri) -> Unit,
    onTestApi: () -> Unit,
    onHelp: () -> Unit
) {
    // The context is read during composition and kept, because the launcher callbacks run later,
    // outside composition, and need it for announcements and the media store insert.
    val context = LocalContext.current
    
    // Launcher to get content from gallery
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // A cancelled picker delivers a null uri, so nothing is forwarded and nothing is
            // announced.
            onImageSelected(it)
            // 提示用户操作结果
            AccessibilityUtils.announceForAccessibility(context, "已选择图片，准备进行分析")
        }
    }
    
    // Launcher to take a photo
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap: Bitmap? ->
        bitmap?.let {
            // Convert bitmap to Uri
            val uri = bitmapToUri(context, it)
            // The caller receives a Uri on both paths, so downstream analysis never handles a
            // Bitmap directly; when saving fails, onTakePhoto is not called.
            uri?.let { onTakePhoto(it) }
            // 提示用户操作结果
            AccessibilityUtils.announceForAccessibility(context, "已拍摄照片，准备进行分析")
        }
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .semantics {
                contentDescription = "图片选择界面，包含选择图片和拍照两个选项"
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 图片选择按钮
        Button(
            onClick = { galleryLauncher.launch("image/*") },
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(48.dp)
                .semantics {
                    contentDescription = "从设备中选择图片的按钮"
                    // The semantics action repeats the button's own click so accessibility
                    // services can read a custom label; returning true reports that the action was
                    // handled.
                    onClick(label = "打开图片选择器") { galleryLauncher.launch("image/*"); true }
                }
        ) {
            Text("从相册中选择图片")
        }
        
        Spacer(modifier = Modifier.height(20.dp))
        
        // 相机按钮
        Button(
            onClick = { cameraLauncher.launch(null) },
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(48.dp)
                .semantics {
                    contentDescription = "使用相机拍摄照片的按钮"
                    onClick(label = "打开相机") { cameraLauncher.launch(null); true }
                }
        ) {
            Text("拍摄照片")
        }
        
        Spacer(modifier = Modifier.height(20.dp))
        
        // 测试API按钮
        Button(
            onClick = { onTestApi() },
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(48.dp)
                .semantics {
                    contentDescription = "测试豆包API连接的按钮"
                    onClick(label = "测试API连接") { onTestApi(); true }
                }
        ) {
            Text("测试API连接")
        }
        
        Spacer(modifier = Modifier.height(20.dp))
        
        // 帮助按钮
        Button(
            onClick = { onHelp() },
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(48.dp)
                .semantics {
                    contentDescription = "查看应用帮助的按钮"
                    onClick(label = "查看帮助") { onHelp(); true }
                }
        ) {
            Text("帮助")
        }
    }
}

// 辅助函数，将Bitmap转换为Uri
private fun bitmapToUri(context: Context, bitmap: Bitmap): Uri? {
    // insertImage writes the bitmap into the shared media store under the title "temp_image" with
    // no description, returning the new entry's URI as a string, or null if the insert fails.
    val path = MediaStore.Images.Media.insertImage(
        context.contentResolver,
        bitmap,
        "temp_image",
        null
    )
    // A null path gives a null Uri, which the camera callback then skips.
    return path?.let { Uri.parse(it) }
}
