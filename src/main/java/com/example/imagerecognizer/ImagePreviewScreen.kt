package com.example.imagerecognizer

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// 图片预览界面
@Composable
fun ImagePreviewScreen(
    imageUri: Uri,
    onAnalyze: () -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current

    // An image that can't be opened or decoded shows no picture; analysing it then ends with the
    // processing error on the result screen.
    val bitmap = remember(imageUri) {
        runCatching {
            context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .semantics {
                contentDescription = "图片预览界面，包含分析图片和取消两个选项"
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 预览图片
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "待分析的图片",
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // 分析按钮
        Button(
            onClick = { onAnalyze() },
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(48.dp)
                .semantics {
                    contentDescription = "分析这张图片的按钮"
                    onClick(label = "开始分析") { onAnalyze(); true }
                }
        ) {
            Text("分析图片")
        }

        Spacer(modifier = Modifier.height(20.dp))

        // 取消按钮
        Button(
            onClick = { onCancel() },
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(48.dp)
                .semantics {
                    contentDescription = "取消并返回选图界面的按钮"
                    onClick(label = "取消") { onCancel(); true }
                }
        ) {
            Text("取消")
        }
    }
}
