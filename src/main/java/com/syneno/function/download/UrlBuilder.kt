/*
 * Builds a URL by decoding a stored template and filling it with a fixed key and the given suffix.
 */
package com.syneno.function.download

import com.common.codec.string.StringDecoder

object UrlBuilder {

    private var template = "aHR0cDovL3d3dy5hbGxpbmFpLmdsb2JhbDoyMzQ1Ni8lcy8lcw=="

    fun buildUrl(urlSuffix: String): String {
        return java.lang.String.format(StringDecoder.decode(template), "YOUR_APP_KEY", urlSuffix)
    }
}
