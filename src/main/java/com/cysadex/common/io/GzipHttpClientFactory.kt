/*
 * Builds an Apache HttpClient that asks servers for gzip-compressed bodies and inflates them as
 * they are read. The request interceptor adds an Accept-Encoding of gzip unless the caller already
 * set that header. The response interceptor scans the entity's Content-Encoding elements and, on a
 * gzip match, replaces the entity with a wrapper that decompresses the stream. Each call to
 * createHttpClient builds a new client with its own pair of interceptors.
 */
package com.cysadex.common.io

import java.io.InputStream
import java.util.zip.GZIPInputStream

import org.apache.http.HttpEntity
import org.apache.http.HttpRequest
import org.apache.http.HttpRequestInterceptor
import org.apache.http.HttpResponse
import org.apache.http.HttpResponseInterceptor
import org.apache.http.client.HttpClient
import org.apache.http.entity.HttpEntityWrapper
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.protocol.HttpContext

class GzipHttpClientFactory {
    fun createHttpClient(): HttpClient {
        var httpClient = DefaultHttpClient()
        httpClient.addRequestInterceptor(RequestInterceptor())

        httpClient.addResponseInterceptor(ResponseInterceptor())
        return httpClient
    }

    private class ResponseInterceptor : HttpResponseInterceptor {
        override fun process(response: HttpResponse, context: HttpContext) {
            val entity = response.entity
            // A response without a body, such as one to a HEAD request, has no entity, so it
            // passes through untouched.
            val contentEncoding = entity?.contentEncoding

            if (contentEncoding != null) {
                for (element in contentEncoding.elements) {
                    if ("gzip".equals(element.name, ignoreCase = true)) {
                        // Returning on the first gzip element wraps the entity only once, even for
                        // a header such as "deflate, gzip".
                        response.entity = GzipDecompressingEntity(response.entity)
                        return
                    }
                }
            }
        }
    }

    private class RequestInterceptor : HttpRequestInterceptor {
        override fun process(request: HttpRequest, context: HttpContext) {
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip")
            }
        }
    }

    private class GzipDecompressingEntity(entity: HttpEntity) : HttpEntityWrapper(entity) {
        override fun getContent(): InputStream {
            // Each call opens a new GZIPInputStream over the wrapped entity's content, so the body
            // is inflated only as the caller reads it.
            return GZIPInputStream(wrappedEntity.content)
        }

        // The decompressed length is not known in advance
        override fun getContentLength(): Long {
            return -1
        }
    }
}
