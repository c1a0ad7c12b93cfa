/*
 * Request body naming the model and the ordered list of messages to send.
 */
package com.example.imagerecognizer

data class ImageRequest(
    val model: String,
    val messages: List<Message>
)
