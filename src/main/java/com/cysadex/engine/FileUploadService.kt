/*
 * Uploads one file as the raw body of an HTTP POST to a fixed URL using OkHttp, and returns the
 * server's response body as text. Each upload builds its own client with a logging interceptor at
 * BASIC level, which writes to the Android log under the OkHttp tag.
 */
package com.cysadex.engine

import android.util.Log

import java.io.File
import java.io.IOException
import java.net.URL

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.logging.HttpLoggingInterceptor

class FileUploadService @Throws(IOException::class) constructor(val url: URL) {
    @Throws(IOException::class)
    fun upload(uploadFile: File): String {
        val JSON: MediaType = "application/octet-stream".toMediaType()
        val request = Request.Builder()
            .header("Connection","Keep-Alive")
            .header("User-Agent", "CommPortal Communicator")
            .url(url)
            .post(uploadFile.asRequestBody(JSON))
            .build();

        val logging: HttpLoggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                        override fun log(message: String) {
                            Log.d("OkHttp", message);
                        }
                    });
        logging.level = HttpLoggingInterceptor.Level.BASIC;

        val client = OkHttpClient().newBuilder()
            .addInterceptor(logging)
            .build();
        val call = client.newCall(request)
        // execute blocks the calling thread. use closes the response on every exit, and any
        // non-success status becomes an IOException instead of a returned body.
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return response.body?.string().toString()

        }
    }
}
