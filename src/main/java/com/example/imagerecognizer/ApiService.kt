/*
 * Retrofit endpoint that posts an ImageRequest to chat/completions and returns the wrapped
 * ImageResponse.
 */
package com.example.imagerecognizer

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {
    @POST("chat/completions")
    suspend fun analyzeImage(@Body request: ImageRequest): Response<ImageResponse>
}
