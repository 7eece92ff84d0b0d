package com.nordevel.ecr.internal

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Frames ECR messages on the socket: a 4-byte big-endian length, then that many bytes of UTF-8
 * JSON.
 *
 * The words of the IOException messages thrown by [decode] are read by EcrTerminal's toFailure to
 * choose the Failure, so they must keep "closed the connection", "empty message" and
 * "not valid JSON".
 */
internal object EcrMessageCodec {
    private const val LENGTH_BYTES = 4

    /** The request's JSON, framed. */
    fun encode(message: EcrMessage): ByteArray {
        // The length prefix counts UTF-8 bytes, not characters. For example, "é" is one character
        // but two bytes.
        val body = message.json.toString().toByteArray(Charsets.UTF_8)
        // ByteBuffer writes big-endian by default, so a 10-byte body is framed as 00 00 00 0A
        // followed by the body.
        return ByteBuffer.allocate(LENGTH_BYTES + body.size).putInt(body.size).put(body).array()
    }

    /** Reads exactly one framed answer from [input]. */
    fun decode(input: InputStream): JsonObject {
        val length = ByteBuffer.wrap(readFully(input, LENGTH_BYTES)).int
        // A zero length is rejected here, so the Failure is chosen from the words "empty message"
        // and not from a JSON parse error.
        if (length == 0) throw IOException("The terminal sent an empty message")
        val text = readFully(input, length).toString(Charsets.UTF_8)
        val json =
            try {
                Json.parseToJsonElement(text)
            } catch (e: SerializationException) {
                throw IOException("The terminal's answer is not valid JSON: ${e.message}", e)
            }
        // Well-formed JSON that is not an object, such as an array or a number, is also refused.
        // The raw text is quoted because there is no parser message to quote.
        return json as? JsonObject ?: throw IOException("The terminal's answer is not valid JSON: $text")
    }

    // readNBytes returns fewer bytes only when the stream has ended, that is when the terminal hung up.
    private fun readFully(input: InputStream, count: Int): ByteArray =
        input.readNBytes(count).also {
            if (it.size < count) {
                throw IOException("The terminal closed the connection after ${it.size} of $count bytes")
            }
        }
}

/** The primitive content under [key], or "" when the key is absent or null. */
internal fun JsonObject.string(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
