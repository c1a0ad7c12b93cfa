package com.example.imagerecognizer

/**
 * The screens that AppContent switches between; each is a single object, so `is` checks select it.
 */
sealed class Screen {
    object ImagePicker : Screen()
    object Preview : Screen()
    object Loading : Screen()
    object Result : Screen()
    object Help : Screen()
}
