/*
 * One message part: a type plus text or image_url, both null by default.
 */
package com.example.imagerecognizer

data class Content(
    val text: String? = null,
    val type: String,
    val image_url: ImageUrl? = null
)
