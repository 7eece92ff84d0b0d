package com.nordevel.ecr

import com.nordevel.ecr.internal.EcrMessage
import com.nordevel.ecr.internal.EcrMessageCodec
import com.nordevel.ecr.internal.string
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Speaks the ECR protocol to one POS machine on the local network.
 *
 * One call runs one transaction and resolves to a single answer. Failures near
 * the terminal show up as [EcrResult.Failed] under a known [Failure] rather than
 * as exceptions.
 *
 * Every call opens one TCP connection, runs one exchange, and closes, so this
 * class takes a host rather than holding one connection open.
 *
 * @param host The terminal's address on the local network.
 * @param serialNumber Stamped into every message.
 * @param config Port, timeouts and money scale.
 * @param logger Off by default.
 * @param io Dispatcher for the blocking socket work.
 */
class EcrTerminal internal constructor(
    private val host: String,
    private val serialNumber: String = "",
    private val config: EcrConfig = EcrConfig(),
    private val logger: EcrLogger = EcrLogger.None,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Whether something is listening on the ECR port at this address.
     *
     * The connection is closed immediately. A failed connection is logged and
     * reported as `false`.
     */
    suspend fun isReachable(): Boolean =
        withContext(io) {
            Socket().use { socket ->
                try {
                    // This probe uses its own probeTimeout, separate from the timeouts used for a
                    // real exchange.
                    socket.connect(InetSocketAddress(host, config.port), config.probeTimeout.inWholeMilliseconds.toInt())
                    true
                } catch (e: IOException) {
                    // Connect failures are folded into false, so a refused port and an unreachable
                    // host look the same to the caller.
                    logger.debug("Probe failed for $host:${config.port} — ${e.message}")
                    false
                }
            }
        }

    /**
     * Charges [amount].
     *
     * The cardholder acts on the terminal — there is nothing to supply beyond
     * the amount.
     */
    suspend fun sale(
        amount: BigDecimal,
    ): EcrResult = run(type = EcrTransactionType.SALE, amount = amount)

    /**
     * Cancels the payment identified by [receiptNumber].
     */
    suspend fun void(
        receiptNumber: String,
        originalTerminalId: String = "",
    ): EcrResult = run(type = EcrTransactionType.VOID, originalStan = receiptNumber, originalTerminalId = originalTerminalId)

    /**
     * Refunds [amount] of the payment identified by [receiptNumber] and
     * [transactionDate].
     */
    suspend fun refund(
        amount: BigDecimal,
        receiptNumber: String,
        transactionDate: String,
        originalTerminalId: String = "",
    ): EcrResult =
        run(
            type = EcrTransactionType.REFUND,
            amount = amount,
            originalStan = receiptNumber,
            originalTerminalId = originalTerminalId,
            originalDate = transactionDate,
        )

    /**
     * Asks the terminal about one of its payments.
     *
     * @param receiptNumber The payment's `receiptNumber`. Required, and checked
     *   before anything is sent.
     * @param transactionDate The payment's `transactionDate`.
     * @param originalTerminalId Needed when the payment came from a separate
     *   POS terminal rather than this one.
     * @throws IllegalArgumentException When [receiptNumber] is blank.
     */
    suspend fun inquire(
        receiptNumber: String,
        transactionDate: String,
        originalTerminalId: String = "",
    ): EcrInquiry {
        // Checked before build so a blank receipt number throws before anything is logged or sent.
        require(receiptNumber.isNotBlank()) { "An inquiry needs a receipt number" }
        val message =
            build(
                type = EcrTransactionType.INQUIRY,
                originalStan = receiptNumber,
                originalTerminalId = originalTerminalId,
                originalDate = transactionDate,
            )
        // The blocking exchange runs on the io dispatcher so the caller's thread is never held by
        // socket reads.
        return when (val answer = withContext(io) { exchange(message) }) {
            is Answer.Broken -> EcrInquiry.Failed(message.requestId, answer.failure)
            is Answer.Ok -> answer.json.toInquiry(message.requestId, config.minorUnitDigits)
        }
    }

    /**
     * Fetches the receipt of one of the terminal's payments.
     *
     * @param receiptNumber The payment's `receiptNumber`. Required.
     * @param transactionDate The payment's `transactionDate`.
     * @param originalTerminalId Needed when the payment came from a separate POS terminal.
     * @throws IllegalArgumentException When [receiptNumber] is blank.
     */
    suspend fun receipt(
        receiptNumber: String,
        transactionDate: String,
        originalTerminalId: String = "",
    ): EcrReceipt {
        require(receiptNumber.isNotBlank()) { "A receipt needs a receipt number" }
        val message =
            build(
                type = EcrTransactionType.RECEIPT,
                originalStan = receiptNumber,
                originalTerminalId = originalTerminalId,
                originalDate = transactionDate,
            )
        return when (val answer = withContext(io) { exchange(message) }) {
            is Answer.Broken -> EcrReceipt.Failed(message.requestId, answer.failure)
            is Answer.Ok -> answer.json.toReceipt(message.requestId)
        }
    }

    /**
     * Runs one transaction and gets one answer.
     *
     * Only a transaction that moves money lives here — the lookups have their
     * own calls, [inquire] and [receipt].
     *
     * @throws IllegalArgumentException When called with a type that does not
     *   move money, or when a field the type needs is missing.
     */
    suspend fun run(
        type: EcrTransactionType,
        amount: BigDecimal? = null,
        originalStan: String = "",
        originalTerminalId: String = "",
        originalDate: String = "",
    ): EcrResult {
        // Lookup types are turned away here because their answers map to EcrInquiry or EcrReceipt,
        // not EcrResult.
        require(type.movesMoney) { "${type.displayName} is run with inquire()" }
        // A null amount is accepted only for types that do not need one; build receives whatever
        // is passed.
        require(!type.requiresAmount || amount != null) { "${type.displayName} needs an amount" }
        // Voids and refunds point at an earlier payment by its receipt number, so a blank one is
        // rejected before sending.
        require(!type.requiresOriginalStan || originalStan.isNotBlank()) {
            "${type.displayName} needs the original's receipt number"
        }

        val message =
            build(
                type = type,
                amount = amount,
                originalStan = originalStan,
                originalTerminalId = originalTerminalId,
                originalDate = originalDate,
            )
        // The answer's requestId comes from the message just built, so a Failed result can still
        // be matched to its request.
        return when (val answer = withContext(io) { exchange(message) }) {
            is Answer.Broken -> EcrResult.Failed(message.requestId, answer.failure)
            is Answer.Ok -> answer.json.toResult(message.requestId, config.minorUnitDigits)
        }
    }

    // ---------------------------------------------------------------------
    // The exchange
    // ---------------------------------------------------------------------

    private fun build(
        type: EcrTransactionType,
        amount: BigDecimal? = null,
        originalStan: String = "",
        originalTerminalId: String = "",
        originalDate: String = "",
    ): EcrMessage {
        val message =
            EcrMessage.build(
                type = type,
                config = config,
                terminalSerial = serialNumber,
                amount = amount,
                originalStan = originalStan,
                originalTerminalId = originalTerminalId,
                originalDate = originalDate,
            )
        // Logged before the exchange, so a request that later times out still leaves a trace of
        // its requestId.
        logger.debug("Sending ${type.messageType} ${message.requestId} to $host:${config.port}")
        // The full request JSON goes to the debug log; with EcrLogger.None nothing is written.
        logger.debug(message.json.toString())
        return message
    }

    private fun exchange(message: EcrMessage): Answer {
        // Encoding happens before the socket opens, so a message that cannot be encoded fails
        // without touching the network.
        val packet = EcrMessageCodec.encode(message)

        // A fresh socket per call, closed by use on every path including a thrown decode error, so
        // no connection outlives one exchange.
        return Socket().use { socket ->
            try {
                socket.connect(InetSocketAddress(host, config.port), config.connectTimeout.inWholeMilliseconds.toInt())
                // The read timeout applies to each blocking read while waiting for the answer, not
                // to the whole exchange, and it starts only after the connect has succeeded under
                // its own timeout.
                socket.soTimeout = config.responseTimeout.inWholeMilliseconds.toInt()
                // The whole request goes out in one write, so Nagle batching would only delay it.
                socket.tcpNoDelay = true

                // Flush before reading: the terminal answers only once it has the full packet, so
                // skipping this could make the read wait until the response timeout.
                socket.getOutputStream().apply {
                    write(packet)
                    flush()
                }
                val answerJson = EcrMessageCodec.decode(socket.getInputStream())
                logger.debug("Received $answerJson")
                Answer.Ok(answerJson)
            } catch (e: SocketTimeoutException) {
                // A connect that times out has sent nothing, so it fails like any other connect.
                if (!socket.isConnected) return@use Answer.Broken(e.toFailure(host, config.port))
                // Not a clean failure: the terminal may still be carrying the
                // transaction out.
                Answer.Broken(
                    Failure.Timeout(
                        "The terminal did not answer within ${config.responseTimeout}. " +
                            "The transaction may still have completed — reconcile before retrying.",
                    ),
                )
            } catch (e: IOException) {
                // Any other I/O failure, such as a refused connection, an unreachable host or a
                // connect timeout, becomes a known Failure instead of an exception escaping to the
                // caller.
                Answer.Broken(e.toFailure(host, config.port))
            }
        }
    }

    /**
     * What one exchange gave back: the terminal's JSON, or the [Failure] that
     * stood in its way.
     */
    private sealed interface Answer {
        /**
         * Holds the decoded JSON as it arrived; whether the terminal approved is decided later by
         * toResult, toInquiry or toReceipt.
         */
        data class Ok(val json: JsonObject) : Answer

        data class Broken(val failure: Failure) : Answer
    }

    companion object {
        /**
         * Creates a terminal for the POS machine at [host].
         *
         * The constructor stays internal because it also takes the socket dispatcher, which only
         * tests replace.
         *
         * @param host The terminal's address on the local network.
         * @param serialNumber Stamped into every message.
         * @param config Port, timeouts and money scale.
         * @param logger Off by default.
         */
        fun create(
            host: String,
            serialNumber: String = "",
            config: EcrConfig = EcrConfig(),
            logger: EcrLogger = EcrLogger.None,
        ): EcrTerminal = EcrTerminal(host, serialNumber, config, logger)
    }
}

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
            reason = string("responseMessage"),
            raw = toString(),
        )
    }

    val displayName = data.string("transactionTypeDisplayName")
    val transaction = EcrTransaction(
        transactionId = data.string("transactionId"),
        stan = data.string("stan"),
        type = if (displayName.isNotEmpty()) displayName else data.string("transactionType"),
        status = data.string("status"),
        amount = data.string("amount").ifEmpty {
            // This falls back to the top-level minor-unit amount, converted, only when data
            // carries no amount of its own.
            majorUnits(string("amount"), minorUnitDigits)
        },
        totalAmount = data.string("totalAmount"),
        currency = data.string("currency"),
        transactionTime = data.string("transactionTime"),
        maskedPan = data.string("cardNumber"),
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
            reason = string("responseMessage"),
            raw = toString(),
        )
    }
    return EcrReceipt.Ready(requestId = requestId, url = receiptUrl, raw = toString())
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
