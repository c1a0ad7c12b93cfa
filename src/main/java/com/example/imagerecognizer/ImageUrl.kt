package com.example.imagerecognizer

/**
 * The url holds either a web address or a data URL with the image inlined as Base64.
 */
data class ImageUrl(
    val url: String
)
