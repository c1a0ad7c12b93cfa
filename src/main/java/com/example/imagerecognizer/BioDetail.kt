/*
 * Describes one identified organism; only commonName, category and characteristics are non-null.
 */
package com.example.imagerecognizer

data class BioDetail(
    val commonName: String,
    val scientificName: String?,
    val category: String,
    val characteristics: String,
    val habits: String?,
    val distribution: String?,
    val interestingFacts: String?
)
