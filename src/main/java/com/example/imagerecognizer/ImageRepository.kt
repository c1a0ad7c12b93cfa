/*
 * Sends images and a test message to a chat-style API through RetrofitClient's service and model
 * id, and cleans up the plain-text reply. analyzeImage wraps a base64 JPEG in a data URL next to a
 * prompt that asks for four numbered sections. formatRecognitionResult looks for those same four
 * headings, and fills any missing section with lines picked by keyword or with a placeholder.
 * removeMarkdownTags is a separate text pass, and nothing here calls the text helpers in any set
 * order. Both network methods rethrow coroutine cancellation; other failures become a string or a
 * Result.failure.
 */
package com.example.imagerecognizer

import kotlinx.coroutines.CancellationException

class ImageRepository {
    /**
     * Both values are read once, when the repository is constructed, and every request uses them.
     */
    private val apiService = RetrofitClient.apiService
    private val modelId = RetrofitClient.modelId
    
    // 移除markdown标记
    fun removeMarkdownTags(text: String): String {
        // The passes run in sequence and each works on the output of the one before. The emphasis
        // pass removes every '*' and '_' in the text, including single ones inside words, not just
        // paired markers.
        return text
            // 处理标题行
            .lines().joinToString("\n") { line ->
                if (line.startsWith("#")) {
                    // All leading '#' are dropped, so "## Title" becomes "Title".
                    line.trimStart('#').trim()
                } else {
                    line
                }
            }
            // 移除强调标记
            .replace("**", "")
            .replace("__", "")
            .replace("*", "")
            .replace("_", "")
            .replace("~~", "")
            // 移除代码标记
            .replace("`", "")
            // 处理引用行
            .lines().joinToString("\n") { line ->
                if (line.startsWith(">")) {
                    // "> quoted" becomes "quoted"; nested "> >" keeps its inner '>' because the
                    // first trim stops at the space.
                    line.trimStart('>').trim()
                } else {
                    line
                }
            }
            // 移除列表标记
            .lines().joinToString("\n") { line ->
                val trimmedLine = line.trimStart()
                when {
                    // Matched list lines lose their indentation because trimmedLine is returned;
                    // other lines keep the original line with its leading spaces.
                    trimmedLine.startsWith("-") -> trimmedLine.substring(1).trim()
                    trimmedLine.startsWith("*") -> trimmedLine.substring(1).trim()
                    trimmedLine.startsWith("+") -> trimmedLine.substring(1).trim()
                    // A dot followed by whitespace is required, so "2. Cat" becomes "Cat" while
                    // "3.14" is left alone.
                    trimmedLine.matches(Regex("\\d+\\.\\s.*")) -> trimmedLine.substringAfter('.').trim()
                    else -> line
                }
            }
            // 移除第一个 '!' 处的图片标记 ![描述](url)
            .let { text ->
                var cleaned = text
                // Example: "see ![cat](u.png) now" gives imgStart at '!', the description "cat" is
                // taken from imgStart+2 up to ']', and the result is "see cat now".
                val imgStart = cleaned.indexOf('!')
                if (imgStart != -1 && imgStart + 1 < cleaned.length && cleaned[imgStart + 1] == '[') {
                    val imgEnd = cleaned.indexOf(']', imgStart)
                    if (imgEnd != -1 && imgEnd + 1 < cleaned.length && cleaned[imgEnd + 1] == '(') {
                        val urlEnd = cleaned.indexOf(')', imgEnd + 1)
                        if (urlEnd != -1) {
                            val description = cleaned.substring(imgStart + 2, imgEnd)
                            cleaned = cleaned.substring(0, imgStart) + description + cleaned.substring(urlEnd + 1)
                        }
                    }
                }
                // The text changes only when '!', '[', ']', '(' and ')' line up in that order;
                // otherwise it passes through unchanged.
                cleaned
            }
            // 处理空白行
            .lines().joinToString("\n") { line -> if (line.isBlank()) "" else line }
            // 移除多余的空行
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }
    
    // 格式化识别结果为指定格式
    fun formatRecognitionResult(text: String): String {
        // 检查是否已经是新格式
        if (text.contains("1. 图片识别内容") && text.contains("2. 数量及物体") && 
            text.contains("3. 生物详细信息") && text.contains("4. ")) {
            // A reply that already has all four headings is returned as is, without any trimming
            // or reordering.
            return text
        }
        
        // 提取各部分内容
        val description = extractSection(text, "图片识别内容", "数量及物体")
        // Each section runs from its heading to the next heading, so the order of the headings in
        // the reply matters.
        val objectAndCount = extractSection(text, "数量及物体", "生物详细信息")
        val biologyInfo = extractSection(text, "生物详细信息", "AI生图检测率")
        // With no end marker, the last section takes everything up to the end of the text.
        val aiDetection = extractSection(text, "AI生图检测率", null)
        
        // Empty sections fall back to keyword filters that scan the whole text, so one line can
        // show up under more than one heading.
        val result = StringBuilder("1. 图片识别内容\n")
        
        // 1. 图片识别内容
        result.append(if (description.isEmpty()) extractDescription(text) else description).append("\n\n2. 数量及物体\n")
        
        // 2. 数量及物体
        result.append(if (objectAndCount.isEmpty()) extractObjectsAndCount(text) else objectAndCount).append("\n\n3. 生物详细信息\n")
        
        // 3. 生物详细信息
        result.append(if (biologyInfo.isEmpty()) extractBiologyInfo(text) else biologyInfo).append("\n\n4. AI生图检测率\n")
        
        // 4. AI检测率
        result.append(if (aiDetection.isEmpty()) extractAiDetection(text) else aiDetection)
        
        return result.toString()
    }
    
    // 提取指定标记之间的内容
    private fun extractSection(text: String, startMarker: String, endMarker: String?): String {
        // Only the first occurrence of the marker counts.
        val startIndex = text.indexOf(startMarker)
        if (startIndex == -1) return ""
        
        // Content starts on the line after the heading. A heading on the last line, with no
        // newline after it, yields "".
        val startContentIndex = text.indexOf('\n', startIndex + startMarker.length)
        if (startContentIndex == -1) return ""
        
        val endIndex = if (endMarker != null) {
            text.indexOf(endMarker, startContentIndex)
        } else {
            text.length
        }
        
        // If the end marker doesn't follow, the rest of the text is used. Example: "图片识别内容\nA
        // cat\n数量及物体" gives "A cat".
        if (endIndex == -1) return text.substring(startContentIndex + 1).trim()
        
        return text.substring(startContentIndex + 1, endIndex).trim()
    }
    
    // 提取图片描述
    private fun extractDescription(text: String): String {
        // 简单实现：按关键词筛选去除首尾空白后的行
        val lines = text.lines()
        // Lines are trimmed before matching, and any one keyword is enough to keep a line.
        val descriptionLines = lines.map { it.trim() }.filter { line ->
            line.contains("画面") || line.contains("场景") ||
            (line.contains("图片") && !line.contains("AI")) ||
            line.lowercase().contains("overall") || 
            line.lowercase().contains("depicts")
        }
        return if (descriptionLines.isNotEmpty()) {
            descriptionLines.joinToString("\n")
        } else {
            "图片内容分析中..."
        }
    }
    
    // 提取数量及物体信息
    private fun extractObjectsAndCount(text: String): String {
        // 简单实现：按关键词筛选去除首尾空白后的行
        val lines = text.lines()
        val objectCountLines = lines.map { it.trim() }.filter { line ->
            (line.contains("数量") && (line.matches(Regex(".*\\d+.*")) || line.contains("物体"))) ||
            line.matches(Regex(".*\\d+\\s*(个|只|条|头|棵|朵|件|辆|张|位|名).*")) ||
            line.lowercase().contains("count") && line.lowercase().contains("object")
        }
        return if (objectCountLines.isNotEmpty()) {
            objectCountLines.joinToString("\n")
        } else {
            "数量及物体分析中..."
        }
    }
    
    // 提取生物详细信息
    private fun extractBiologyInfo(text: String): String {
        // 简单实现：按关键词筛选去除首尾空白后的行
        val lines = text.lines()
        val biologyLines = lines.map { it.trim() }.filter { line ->
            line.contains("俗名") || line.contains("学名") ||
            line.contains("类别") || line.contains("特征") ||
            line.contains("习性") || line.contains("分布") ||
            line.contains("趣味") || line.contains("物种") ||
            line.lowercase().contains("species") ||
            line.lowercase().contains("biology") ||
            line.lowercase().contains("characteristics")
        }
        return if (biologyLines.isNotEmpty()) {
            biologyLines.joinToString("\n")
        } else {
            "生物详细信息分析中..."
        }
    }
    
    // 提取AI检测率
    private fun extractAiDetection(text: String): String {
        // 简单实现：取第一条符合检测关键词条件的行
        val lines = text.lines()
        // "ai" is matched as a substring of the lowercased line, so words like "detail" also
        // satisfy it.
        val detectionLines = lines.filter { line ->
            val lowerLine = line.trim().lowercase()
            lowerLine.contains("ai") &&
            (lowerLine.contains("生成") || lowerLine.contains("检测") ||
             lowerLine.contains("概率") || lowerLine.contains("detection") ||
             lowerLine.contains("generated") || lowerLine.contains("probability"))
        }
        return if (detectionLines.isNotEmpty()) {
            // Only the first matching line is returned.
            detectionLines.first().trim()
        } else {
            "AI生图检测率分析中..."
        }
    }
    
    // 测试API连接
    suspend fun testApiConnection(): String {
        // Sends a text-only message and returns the first choice's content, or "" if any link in
        // that chain is null.
        return try {
            // 创建一个简单的测试请求
            val testRequest = ImageRequest(
                model = modelId,
                messages = listOf(
                    Message(
                        content = listOf(
                            Content(text = "你好，这是一次连接测试，请简短回复。", type = "text")
                        ),
                        role = "user"
                    )
                )
            )
            
            // An HTTP error comes back as "code message" rather than as an exception.
            val response = apiService.analyzeImage(testRequest)
            
            if (response.isSuccessful) {
                response.body()?.choices?.firstOrNull()?.message?.content ?: ""
            } else {
                "${response.code()} ${response.message()}"
            }
        } catch (e: CancellationException) {
            // Rethrown so the generic Exception handler below doesn't swallow coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            "${e.message}"
        }
    }
    
    /**
     * Returns the whole response body on success; the caller has to read the text from choices.
     */
    suspend fun analyzeImage(imageBase64: String): Result<ImageResponse> {
        return try {
            // The MIME type is always image/jpeg, and imageBase64 must be bare base64 without its
            // own data: prefix.
            val imageUrl = "data:image/jpeg;base64,$imageBase64"
            
            // The prompt's headings match the markers that formatRecognitionResult searches for.
            val request = ImageRequest(
                model = modelId,
                messages = listOf(
                    Message(
                        content = listOf(
                            Content(
                                text = """
                                    请仔细分析这张图片，用纯文本回答，严格按下面四个部分和标题输出：
                                    1. 图片识别内容
                                    用一段话描述整张图片展示的内容和场景。
                                    2. 数量及物体
                                    逐行列出图片中的每种物体及其数量，例如“猫：2只”。
                                    3. 生物详细信息
                                    对图片中的每种生物分别列出：俗名、学名、类别、特征、习性、分布、趣味知识；没有生物时写“未发现生物”。
                                    4. AI生图检测率
                                    给出这张图片由AI生成的概率（0%到100%），并简要说明依据。
                                """.trimIndent(),
                                type = "text"
                            ),
                            Content(
                                type = "image_url",
                                image_url = ImageUrl(url = imageUrl)
                            )
                        ),
                        role = "user"
                    )
                )
            )
            
            val response = apiService.analyzeImage(request)
            
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    Result.success(body)
                } else {
                    // A successful status with no body still counts as a failure.
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                // Only the HTTP reason phrase is kept here; the status code is not included.
                Result.failure(Exception("API request failed: ${response.message()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Network and parsing exceptions are returned as failures instead of being thrown.
            Result.failure(e)
        }
    }
}
