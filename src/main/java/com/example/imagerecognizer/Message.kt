/*
 * One message: its role and the list of text or image parts it carries.
 */
package com.example.imagerecognizer

data class Message(
    val content: List<Content>,
    val role: String
)
