/*
 * A returned message: its non-null text content and the role that produced it.
 */
package com.example.imagerecognizer

data class ResponseMessage(
    val content: String,
    val role: String
)
