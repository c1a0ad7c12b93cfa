package com.example.imagerecognizer

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The three settings are Java system properties, read once when the object is first used. The
 * base URL must end with '/', since ApiService's path is relative to it.
 */
object RetrofitClient {
    private val baseUrl = System.getProperty("doubao.base.url", "https://ark.cn-beijing.volces.com/api/v3/")
    private val apiKey = System.getProperty("doubao.api.key", "")
    val modelId: String = System.getProperty("doubao.model.id", "doubao-1-5-vision-pro-32k-250115")

    // 视觉模型生成回复较慢，读取超时设为60秒
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $apiKey")
                    .build()
            )
        }
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
