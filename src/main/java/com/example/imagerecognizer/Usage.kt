package com.example.imagerecognizer

/**
 * The snake_case property names mirror the JSON keys, so renaming them changes the mapping.
 */
data class Usage(
    val prompt_tokens: Int,
    val completion_tokens: Int,
    val total_tokens: Int
)
