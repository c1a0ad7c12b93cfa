package com.example.imagerecognizer

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

object AccessibilityUtils {
    /**
     * Nothing is sent while accessibility is off, since AccessibilityManager refuses events then.
     */
    fun announceForAccessibility(context: Context, message: String) {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        if (manager.isEnabled) {
            // 以公告事件的形式交给屏幕阅读器朗读
            @Suppress("DEPRECATION")
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            event.packageName = context.packageName
            event.text.add(message)
            manager.sendAccessibilityEvent(event)
        }
    }
}
