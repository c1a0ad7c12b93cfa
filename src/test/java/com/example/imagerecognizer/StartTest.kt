package com.example.imagerecognizer

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    // Read first, so that the settings point at the test API before any screen reads them
    private val server = MockApi.server

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun showsPickerAndAsksForMissingPermissionsOnFirstLaunchOnly() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        ActivityScenario.launch(MainActivity::class.java).use { first ->
            listOf("从相册中选择图片", "拍摄照片", "测试API连接", "帮助").forEach {
                rule.onNodeWithText(it).assertIsDisplayed()
            }
            first.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
            }
        }

        ActivityScenario.launch(MainActivity::class.java).use { second ->
            rule.waitForIdle()
            second.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
    }
}
