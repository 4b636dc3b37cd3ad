/*
 * Builds HTTP connections to one base address, sends form or multipart bodies, and turns replies
 * into JSON objects. postForm and uploadFile both open through openConnection2 and finish in
 * readResponse, which throws on any error status, so callers get either a parsed reply or an
 * IOException.
 */
package app.alnelix.login

import android.os.Build
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Talks JSON to the server's app-token routes.
 */
object ApiClient {

    @JvmField
    val userAgent = "ExampleApp/1.0.6 (Android ${Build.VERSION.RELEASE})"

    @JvmStatic
    fun openConnection2(path: String, token: String?): HttpURLConnection {
        // The base address can be overridden with the wb.api system property. The path is appended
        // as it is, so it must begin with a slash.
        val conn = URL(System.getProperty("wb.api", "https://service.example") + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 20000
        conn.readTimeout = 120000
        conn.setRequestProperty("User-Agent", userAgent)
        conn.setRequestProperty("Accept", "application/json")
        if (token != null) conn.setRequestProperty("X-Afig-Token", token)
        return conn
    }

    @JvmStatic
    fun postForm(path: String, params: Map<String, String>, token: String?): JSONObject {
        val conn = openConnection2(path, token)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Keys and values are URL-encoded as UTF-8, so a value "a&b" is sent as a%26b. An empty
        // map sends an empty body.
        val body = params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        conn.outputStream.use { it.write(body.toByteArray()) }
        return readResponse(conn)
    }

    @JvmStatic
    fun readResponse(conn: HttpURLConnection): JSONObject {
        val status = conn.responseCode
        // Error statuses read errorStream, which can be null. In that case the text is empty, JSON
        // parsing fails and the fallback message is used.
        val stream = if (status >= 400) conn.errorStream else conn.inputStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject().put("message", "The server answered $status.")
        }
        // A 404 whose body is {"message":"Not found"} throws IOException("Not found"). A success
        // with a non-JSON body returns an object holding only the fallback message.
        if (status >= 400) {
            throw IOException(json.optString("message", "The server answered $status."))
        }
        return json
    }

    /** Streams the (large) DNG file without buffering it whole in memory. */
    @JvmStatic
    fun uploadFile(path: String, token: String?, params: Map<String, String>, file: File) {
        val boundary = "exampleapp" + System.nanoTime()
        val crlf = "\r\n"
        val head = StringBuilder()
        for ((k, v) in params) {
            head.append("--").append(boundary).append(crlf)
                .append("Content-Disposition: form-data; name=\"").append(k).append("\"").append(crlf).append(crlf)
                .append(v).append(crlf)
        }
        head.append("--").append(boundary).append(crlf)
            .append("Content-Disposition: form-data; name=\"file\"; filename=\"raw-0.dng\"").append(crlf)
            .append("Content-Type: image/x-adobe-dng").append(crlf).append(crlf)
        val headBytes = head.toString().toByteArray()
        val footBytes = "$crlf--$boundary--$crlf".toByteArray()
        val conn = openConnection2(path, token)
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The declared length must equal the bytes written below (head plus file plus footer), so
        // the file must not change size during the upload.
        conn.setFixedLengthStreamingMode(headBytes.size + file.length() + footBytes.size)
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.outputStream.use { out ->
            out.write(headBytes)
            file.inputStream().use { it.copyTo(out, bufferSize = 256 * 1024) }
            out.write(footBytes)
        }
        readResponse(conn)
    }

}
