/*
 * Response body; `object` is backticked because it is a Kotlin keyword.
 */
package com.example.imagerecognizer

data class ImageResponse(
    val id: String,
    val `object`: String,
    val created: Long,
    val model: String,
    val choices: List<Choice>,
    val usage: Usage
)
