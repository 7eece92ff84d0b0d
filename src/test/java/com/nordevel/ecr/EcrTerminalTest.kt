/*
 * Tests EcrTerminal end to end by playing the terminal itself on a loopback ServerSocket. Each
 * exchange starts terminalAnswers before the call, so the fake side is already waiting in accept
 * when the terminal connects. It decodes the framed request with EcrMessageCodec, writes the
 * prepared reply and hands the request back through a future, so the test can check what was sent.
 * Outcomes are checked by casting to the expected subtype, so a wrong outcome fails with a
 * ClassCastException.
 */
package com.nordevel.ecr

import com.nordevel.ecr.internal.EcrMessage
import com.nordevel.ecr.internal.EcrMessageCodec
import com.nordevel.ecr.internal.string
import java.io.DataOutputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Drives EcrTerminal against a terminal played by the test on a loopback port. */
class EcrTerminalTest {
    /**
     * Port 0 takes any free port, and the backlog of 1 is what the connect-timeout case in the
     * broken-exchanges test relies on.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * The default terminal waits up to five seconds for an answer; failure cases copy this config
     * with 200 ms timeouts so they end quickly.
     */
    private val config = EcrConfig(port = server.localPort, responseTimeout = 5.seconds)
    private val logged = mutableListOf<String>()
    /**
     * Field initialisers run in order, so server and config exist when this is built; JUnit
     * creates a new instance per test method, so each test gets a fresh server, log and terminal.
     */
    private val terminal = terminal(config)

    /**
     * Some tests close the server themselves; closing an already closed ServerSocket again has no
     * effect.
     */
    @AfterEach
    fun close() = server.close()

    /**
     * The serial SN1 is what the sale test expects back as terminalSerial, and each log line lands
     * in logged.
     */
    private fun terminal(config: EcrConfig) =
        EcrTerminal("127.0.0.1", "SN1", config, { logged += it }, Dispatchers.IO)

    /**
     * Plays the terminal for one connection: reads the request, then writes [reply] as it is, or
     * stays silent until the client hangs up when it is null. The request comes back.
     */
    private fun terminalAnswers(reply: ByteArray?): CompletableFuture<JsonObject> =
        CompletableFuture.supplyAsync {
            // Only one connection is accepted per call, so a test making several calls starts
            // terminalAnswers again before each one; use closes the socket after the reply, which
            // the client sees as end of stream.
            server.accept().use { socket ->
                val request = EcrMessageCodec.decode(socket.getInputStream())
                // With a null reply the blocking read waits until the client hangs up, forcing a
                // Timeout; an empty array writes nothing and closes, which gives ConnectionLost.
                if (reply == null) socket.getInputStream().read() else socket.getOutputStream().write(reply)
                request
            }
        }

    /**
     * Builds the same 4-byte big-endian length prefix as EcrMessageCodec.encode, independently, so
     * bodies that are empty or not JSON can be sent; "[1" goes out as length 2 followed by its two
     * bytes.
     */
    private fun frame(body: String): ByteArray {
        val bytes = body.toByteArray()
        return java.io.ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(bytes.size); write(bytes) } }.toByteArray()
    }

    @Test
    fun `sale is approved by response code, with amounts in major units, and logged`() = runBlocking {
        val request = terminalAnswers(
            frame("""{"responseCode":"00","amount":"1200","requestedAmount":"1250","rrn":"R1","authCode":"A1","maskedPan":"4111****1111","partialApproval":true}"""),
        )
        // With the default config 1.250 goes out as twelve zero-padded minor units, 000000001250,
        // and answer amounts come back with three decimals, 1200 becoming 1.200.
        val result = terminal.sale(BigDecimal("1.250")) as EcrResult.Approved
        // sale has already returned, so the fake terminal has answered and get does not block.
        val sent = request.get()
        assertEquals(listOf("SALE", "000000001250", "SN1"), listOf("messageType", "amount", "terminalSerial").map { sent.string(it) })
        assertEquals(sent.string("requestId"), result.requestId)
        assertEquals(listOf("1.200", "1.250", "R1", "A1", "4111****1111"), listOf(result.amount, result.requestedAmount, result.rrn, result.authCode, result.maskedPan))
        assertTrue(result.partialApproval)
        assertTrue(logged.any { it.startsWith("Sending SALE ${result.requestId}") })
    }

    @Test
    fun `an explicit approved flag wins over the response code`() = runBlocking {
        // The terminal sends "approved":false alongside code 00, which must still decline.
        terminalAnswers(frame("""{"approved":false,"responseCode":"00","responseMessage":"Card expired"}"""))
        val result = terminal.sale(BigDecimal.ONE) as EcrResult.Declined
        assertEquals("00" to "Card expired", result.responseCode to result.reason)
    }

    @Test
    fun `void names the original by padded receipt number and terminal, without an amount`() = runBlocking {
        // The receipt number "12" is expected on the wire as six digits, 000012.
        val request = terminalAnswers(frame("""{"approved":true,"responseCode":"00"}"""))
        assertInstanceOf(EcrResult.Approved::class.java, terminal.void("12", "T2"))
        val sent = request.get()
        assertEquals(listOf("VOID", "000012", "T2"), listOf("messageType", "stan", "originalTerminalId").map { sent.string(it) })
        assertFalse("amount" in sent)
    }

    @Test
    fun `refund sends amount, receipt number and date`() = runBlocking {
        val request = terminalAnswers(frame("""{"responseCode":"55","responseMessage":"Too much"}"""))
        val result = terminal.refund(BigDecimal("2"), "000003", "20261212") as EcrResult.Declined
        assertEquals("Too much", result.reason)
        val sent = request.get()
        assertEquals(listOf("REFUND", "000000002000", "000003", "20261212"), listOf("messageType", "amount", "stan", "originalTransactionDate").map { sent.string(it) })
    }

    @Test
    fun `inquire finds a transaction and falls back to the top-level amount`() = runBlocking {
        // The amount is only at the top level, not inside data, so 1250 must still reach the
        // transaction as 1.250.
        val request = terminalAnswers(
            frame(
                """{"approved":true,"amount":"1250","ecrResponse":{"data":{"stan":"000003","transactionType":"SALE",
                "transactionTypeDisplayName":"Sale","cardNumber":"4111****1111","canVoid":true,"isRefunded":"true"}}}""",
            ),
        )
        val found = terminal.inquire("3", "20261212") as EcrInquiry.Found
        val sent = request.get()
        assertEquals(listOf("INQUIRY", "000003", "20261212"), listOf("messageType", "stan", "originalTransactionDate").map { sent.string(it) })
        with(found.transaction) {
            assertEquals(listOf("000003", "Sale", "1.250", "4111****1111"), listOf(stan, type, amount, maskedPan))
            // isRefunded is sent as the string "true" yet reads true; canRefund is absent and
            // reads false.
            assertEquals(listOf(true, true, false), listOf(canVoid, isRefunded, canRefund))
        }
    }

    @Test
    fun `inquire reports what the terminal did not find`() = runBlocking {
        terminalAnswers(frame("""{"approved":false,"responseMessage":"No such transaction"}"""))
        assertEquals("No such transaction", (terminal.inquire("9", "20261212") as EcrInquiry.NotFound).reason)
    }

    @Test
    fun `receipt gives the url, or the terminal's reason when it has none`() = runBlocking {
        val request = terminalAnswers(frame("""{"approved":true,"ecrResponse":{"data":{"receiptUrl":"http://r/000003"}}}"""))
        assertEquals("http://r/000003", (terminal.receipt("3", "20261212") as EcrReceipt.Ready).url)
        assertEquals("RECEIPT", request.get().string("messageType"))
        // A second fake exchange is needed because each terminalAnswers accepts only one
        // connection.
        terminalAnswers(frame("""{"approved":true,"responseMessage":"No receipt"}"""))
        assertEquals("No receipt", (terminal.receipt("3", "20261212") as EcrReceipt.Unavailable).reason)
    }

    @Test
    fun `isReachable tells whether something listens`() = runBlocking {
        // Nothing accepts here; the connection only sits in the server's queue, which is enough to
        // count as reachable.
        assertTrue(terminal.isReachable())
        server.close()
        assertFalse(terminal.isReachable())
    }

    @Test
    fun `broken exchanges become failures`() = runBlocking<Unit> {
        fun failure(result: EcrResult) = (result as EcrResult.Failed).failure
        // Closing without a byte makes decode report a closed connection, mapped to
        // ConnectionLost.
        terminalAnswers(ByteArray(0))
        assertInstanceOf(Failure.ConnectionLost::class.java, failure(terminal.sale(BigDecimal.ONE)))
        // A zero length prefix is the empty-message case, and "[1" below fails parsing; both map
        // to Malformed.
        terminalAnswers(frame(""))
        assertInstanceOf(Failure.Malformed::class.java, failure(terminal.sale(BigDecimal.ONE)))
        terminalAnswers(frame("[1"))
        assertInstanceOf(Failure.Malformed::class.java, failure(terminal.sale(BigDecimal.ONE)))
        terminalAnswers(null)
        assertInstanceOf(Failure.Timeout::class.java, failure(terminal(config.copy(responseTimeout = 200.milliseconds)).sale(BigDecimal.ONE)))
        // Two connections fill the backlog, so the next connect times out before anything is sent.
        val queued = List(2) { Socket(server.inetAddress, server.localPort) }
        // The connect timeout of 200 ms expires while the queue is full.
        assertInstanceOf(Failure.Unreachable::class.java, failure(terminal(config.copy(connectTimeout = 200.milliseconds)).sale(BigDecimal.ONE)))
        queued.forEach { it.close() }
        // Once the server is closed, connects are refused, and both sale and inquire report
        // Unreachable in their own Failed types.
        server.close()
        assertInstanceOf(Failure.Unreachable::class.java, failure(terminal.sale(BigDecimal.ONE)))
        assertInstanceOf(Failure.Unreachable::class.java, (terminal.inquire("1", "") as EcrInquiry.Failed).failure)
    }

    @Test
    fun `calls refuse what they cannot send`() = runBlocking<Unit> {
        // No fake terminal answers any of these, so each must throw IllegalArgumentException
        // rather than return a result.
        assertThrows<IllegalArgumentException> { terminal.run(EcrTransactionType.INQUIRY, originalStan = "1") }
        assertThrows<IllegalArgumentException> { terminal.run(EcrTransactionType.SALE) }
        assertThrows<IllegalArgumentException> { terminal.void(" ") }
        assertThrows<IllegalArgumentException> { terminal.inquire("", "20261212") }
        assertThrows<IllegalArgumentException> { terminal.receipt("", "20261212") }
        assertThrows<IllegalArgumentException> { EcrConfig(minorUnitDigits = 5) }
        assertThrows<IllegalArgumentException> { EcrConfig(port = 0) }
    }

    @Test
    fun `money and receipt numbers convert exactly`() {
        // Digits are shifted by the given count, 12345 at 2 giving 123.45 and 5 at 3 giving 0.005;
        // empty or non-numeric text passes through unchanged.
        assertEquals(listOf("123.45", "0.005", "", "n/a"), listOf(majorUnits("12345", 2), majorUnits("5", 3), majorUnits("", 3), majorUnits("n/a", 3)))
        // 12.345 at two digits is 1234.5 minor units, expected rounded to 1235 and padded to
        // twelve digits.
        assertEquals("000000001235", EcrMessage.minorUnits(BigDecimal("12.345"), 2))
        assertEquals("0".repeat(12), EcrMessage.minorUnits(null, 3))
        // Non-digits and leading zeros are expected to go before padding to six, and an all-zero
        // number yields "".
        assertEquals(listOf("000123", ""), listOf(EcrMessage.paddedStan("00ab0123"), EcrMessage.paddedStan("000")))
    }
}
