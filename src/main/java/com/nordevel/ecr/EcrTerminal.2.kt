package com.nordevel.ecr

import com.nordevel.ecr.internal.EcrMessage
import com.nordevel.ecr.internal.EcrMessageCodec
import java.io.IOException
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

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
            is Answer.Ok -> toInquiry(answer.json, message.requestId, config.minorUnitDigits)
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
            is Answer.Ok -> toReceipt(answer.json, message.requestId)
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
            is Answer.Ok -> toResult(answer.json, message.requestId, config.minorUnitDigits)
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
                serialNumber = serialNumber,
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
            } catch (_: SocketTimeoutException) {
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
}
