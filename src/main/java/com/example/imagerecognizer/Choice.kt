/*
 * One response choice: its index, the returned message and an optional finish reason.
 */
package com.example.imagerecognizer

data class Choice(
    val index: Int,
    val message: ResponseMessage,
    val finish_reason: String?
)
