/*
 * parseResult puts the whole response string into summary, leaving totalObjects at zero and both
 * lists empty.
 */
package com.example.imagerecognizer

object RecognitionResultParser {
    fun parseResult(response: String): RecognitionResult {
        // 這裡需要根據實際 API 回應格式進行解析
        // 以下是示範用的解析邏輯
        return RecognitionResult(
            totalObjects = 0,
            bioDetails = emptyList(),
            otherObjects = emptyList(),
            summary = response
        )
    }
}
