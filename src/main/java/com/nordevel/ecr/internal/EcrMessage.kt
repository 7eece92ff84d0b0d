/*
 * Builds request JSON for a transaction type. build writes fixed header fields with a new request
 * id and the current local time, then adds amount, STAN, original terminal and original date only
 * where the type's flags ask for them. The id is returned beside the JSON, and minorUnits and
 * paddedStan render fixed-width digit strings.
 */
package com.nordevel.ecr.internal

import com.nordevel.ecr.EcrConfig
import com.nordevel.ecr.EcrTransactionType
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the ECR request JSON contract.
 */
internal data class EcrMessage(val requestId: String, val json: JsonObject) {

    companion object {
        const val PROTOCOL_VERSION = 1
        private const val STAN_DIGITS = 6

        fun build(
            type: EcrTransactionType,
            config: EcrConfig,
            terminalSerial: String,
            amount: BigDecimal?,
            originalStan: String,
            originalTerminalId: String,
            originalDate: String
        ): EcrMessage {
            // Generated once so the same id goes into both the JSON and the returned EcrMessage.
            val requestId = newRequestId()
            val json = buildJsonObject {
                put("version", PROTOCOL_VERSION)
                put("messageType", type.messageType)
                put("requestId", requestId)
                put("terminalSerial", terminalSerial)
                put("currencyCode", config.currencyCode)
                put("transactionDateTime", timestamp())
                put("ecrId", config.ecrId)

                // Written whenever the type requires an amount, even when it is null, which yields
                // twelve zeros.
                if (type.requiresAmount) put("amount", minorUnits(amount, config.minorUnitDigits))
                // Blank input skips the key, but a value with no non-zero digit still writes an
                // empty "stan".
                if (type.requiresOriginalStan && originalStan.isNotBlank()) put("stan", paddedStan(originalStan))
                if (type.allowsOtherTerminal && originalTerminalId.isNotBlank()) put("originalTerminalId", originalTerminalId)
                if (type.requiresOriginalDate && originalDate.isNotBlank()) put("originalTransactionDate", originalDate)
            }
            return EcrMessage(requestId, json)
        }

        /** Decimal major units -> 12-digit minor-unit string, e.g. 1500.00 -> "000000150000". */
        fun minorUnits(amount: BigDecimal?, digits: Int): String {
            if (amount == null) return "0".repeat(12)
            // Rounds before shifting, so 12.345 with 2 digits becomes 12.35 and then 1235.
            val minor = amount.setScale(digits, RoundingMode.HALF_UP).movePointRight(digits)
            return minor.toBigInteger().toString().padStart(12, '0')
        }

        /** Keeps only the digits, drops leading zeros and zero-pads to 6 digits; empty if nothing remains. */
        fun paddedStan(stan: String): String {
            // For example, "A-0123" keeps 0123, trims it to 123 and pads it to "000123".
            val digits = stan.filter { it.isDigit() }.trimStart('0')
            return if (digits.isEmpty()) "" else digits.padStart(STAN_DIGITS, '0')
        }

        /**
         * Fourteen digits in the JVM default time zone, with a new formatter made on each call.
         */
        private fun timestamp(): String =
            SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())

        /**
         * Takes the first 12 of the UUID's 32 hex digits and uppercases them.
         */
        private fun newRequestId(): String =
            UUID.randomUUID().toString().replace("-", "").take(12).uppercase(Locale.US)
    }
}
