package com.nordevel.ecr

import com.nordevel.ecr.internal.string
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val APPROVED_CODE = "00"

private fun IOException.toFailure(host: String, port: Int): Failure {
    // Classification matches message text, so rewording those exceptions' messages changes which
    // Failure is produced.
    val message = this.message ?: this::class.simpleName ?: ""
    return when {
        "not valid JSON" in message || "empty message" in message -> Failure.Malformed(message)
        "closed the connection" in message -> Failure.ConnectionLost(message)
        else -> Failure.Unreachable("$message ($host:$port)")
    }
}

// An explicit "approved" flag wins; without it, response code "00" means approved.
private fun JsonObject.toResult(requestId: String, minorUnitDigits: Int): EcrResult {
    val code = string("responseCode")
    // toBooleanStrictOrNull accepts only exact "true" or "false", so any other value falls back to
    // the response code.
    val approved = this["approved"]?.jsonPrimitive?.content?.toBooleanStrictOrNull()
        ?: (code == APPROVED_CODE)
    if (!approved) {
        return EcrResult.Declined(
            requestId = requestId,
            responseCode = code,
            reason = string("responseMessage"),
            raw = toString(),
        )
    }
    return EcrResult.Approved(
        requestId = requestId,
        amount = majorUnits(string("amount"), minorUnitDigits),
        responseCode = code,
        rrn = string("rrn"),
        authCode = string("authCode"),
        maskedPan = string("maskedPan"),
        partialApproval = this["partialApproval"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        requestedAmount = majorUnits(string("requestedAmount"), minorUnitDigits),
        raw = toString(),
    )
}

internal fun JsonObject.toInquiry(requestId: String, minorUnitDigits: Int): EcrInquiry {
    // Unlike toResult, there is no response-code fallback here; an absent or unparseable flag
    // means not found.
    val approved = this["approved"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
    // A missing "ecrResponse" key yields NotFound, but a non-object "ecrResponse" makes jsonObject
    // throw.
    val data = this["ecrResponse"]?.jsonObject?.get("data") as? JsonObject
    if (!approved || data == null) {
        return EcrInquiry.NotFound(
            requestId = requestId,
            message = string("responseMessage"),
            raw = toString(),
        )
    }

    val displayName = data.string("transactionTypeDisplayName")
    val transaction = EcrTransaction(
        transactionId = data.string("transactionId"),
        stan = data.string("stan"),
        transactionType = if (displayName.isNotEmpty()) displayName else data.string("transactionType"),
        status = data.string("status"),
        amount = data.string("amount").ifEmpty {
            // This falls back to the top-level minor-unit amount, converted, only when data
            // carries no amount of its own.
            majorUnits(string("amount"), minorUnitDigits)
        },
        totalAmount = data.string("totalAmount"),
        currency = data.string("currency"),
        transactionTime = data.string("transactionTime"),
        cardNumber = data.string("cardNumber"),
        cardHolderName = data.string("cardHolderName"),
        rrn = data.string("rrn"),
        authCode = data.string("authCode"),
        batchId = data.string("batchId"),
        terminalId = data.string("terminalId"),
        isRefunded = data.flag("isRefunded"),
        canVoid = data.flag("canVoid"),
        canRefund = data.flag("canRefund"),
    )
    return EcrInquiry.Found(requestId = requestId, transaction = transaction, raw = toString())
}

internal fun JsonObject.toReceipt(requestId: String): EcrReceipt {
    // A blank or absent receiptUrl is treated as no receipt, whatever the response code.
    val receiptUrl = (this["ecrResponse"]?.jsonObject?.get("data") as? JsonObject)?.string("receiptUrl").orEmpty()
    if (receiptUrl.isEmpty()) {
        return EcrReceipt.Unavailable(
            requestId = requestId,
            message = string("responseMessage"),
            raw = toString(),
        )
    }
    return EcrReceipt.Ready(requestId = requestId, receiptUrl = receiptUrl, raw = toString())
}

// Accepts both JSON true/false and the quoted form; an absent key or any other value reads false.
private fun JsonObject.flag(key: String): Boolean =
    this[key]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false

/** Convert an exact integer minor-unit string to a major-unit decimal string without float drift. */
fun majorUnits(minorUnits: String, digits: Int): String {
    // An empty input stays empty rather than becoming "0", so an absent amount remains
    // distinguishable.
    if (minorUnits.isEmpty()) return ""
    // A value BigInteger cannot parse is returned unchanged, so callers may get non-numeric text
    // back.
    val value = minorUnits.toBigIntegerOrNull() ?: return minorUnits  // not a number: pass through
    // The shift is exact, with no rounding: "12345" with 2 digits gives "123.45", and "5" with 3
    // digits gives "0.005".
    return BigDecimal(value).movePointLeft(digits).toPlainString()
}

private fun String.toBigIntegerOrNull(): BigInteger? =
    runCatching { BigInteger(this) }.getOrNull()
