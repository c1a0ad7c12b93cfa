package com.example.imagerecognizer

import org.junit.Assert.assertEquals
import org.junit.Test

class ImageRepositoryTest {
    private val repository = ImageRepository()

    @Test
    fun removeMarkdownTagsKeepsOnlyTheText() {
        val markdown = "# 标题\n**粗体** 和 __强调__ 与 `代码` ~~删除~~\n> 引用\n  - 项目一\n+ 项目二\n" +
                "12. 第十二项\n体长3.5米\n看 ![一只猫](http://example.com/cat.png) 图\na\n   \n\nb"
        assertEquals(
            "标题\n粗体 和 强调 与 代码 删除\n引用\n项目一\n项目二\n第十二项\n体长3.5米\n看 一只猫 图\na\n\nb",
            repository.removeMarkdownTags(markdown)
        )
    }

    @Test
    fun formatRecognitionResultPutsSectionsInOrder() {
        val cleaned = repository.removeMarkdownTags(
            "1. 图片识别内容\n一只猫\n2. 数量及物体\n猫：1只\n3. 生物详细信息\n学名：Felis catus\n4. AI生图检测率\n5%"
        )
        val formatted = "1. 图片识别内容\n一只猫\n\n2. 数量及物体\n猫：1只\n\n3. 生物详细信息\n学名：Felis catus\n\n4. AI生图检测率\n5%"
        assertEquals(formatted, repository.formatRecognitionResult(cleaned))
        // 已经是这种格式的文本原样返回，即使各部分顺序不同
        val reordered = "2. 数量及物体\n猫：1只\n\n1. 图片识别内容\n一只猫\n\n3. 生物详细信息\n无\n\n4. AI生图检测率\n5%"
        assertEquals(reordered, repository.formatRecognitionResult(reordered))
    }

    @Test
    fun formatRecognitionResultFindsMissingSectionsByKeywords() {
        val text = "画面里有一只猫在草地上。\n猫：1只\n学名：Felis catus\n说明一下\nAI生成概率：3%"
        assertEquals(
            "1. 图片识别内容\n画面里有一只猫在草地上。\n\n2. 数量及物体\n猫：1只\n\n3. 生物详细信息\n学名：Felis catus\n\n4. AI生图检测率\nAI生成概率：3%",
            repository.formatRecognitionResult(text)
        )
        assertEquals(
            "1. 图片识别内容\n图片内容分析中...\n\n2. 数量及物体\n数量及物体分析中...\n\n3. 生物详细信息\n生物详细信息分析中...\n\n4. AI生图检测率\nAI生图检测率分析中...",
            repository.formatRecognitionResult("无法识别")
        )
    }
}
