/*
 * Structured recognition outcome: object count, organism details, other object counts and a
 * summary text.
 */
package com.example.imagerecognizer

data class RecognitionResult(
    val totalObjects: Int,
    val bioDetails: List<BioDetail>,
    val otherObjects: List<Pair<String, Int>>,
    val summary: String
)
