package com.nordevel.ecr.example

import com.nordevel.ecr.EcrConfig
import com.nordevel.ecr.EcrLogger
import com.nordevel.ecr.EcrTerminal
import java.math.BigDecimal
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

private const val USAGE =
    "HOST PORT probe | sale AMOUNT | void RECEIPT [TERMINAL] | refund AMOUNT RECEIPT DATE [TERMINAL]" +
        " | inquire RECEIPT DATE [TERMINAL] | receipt RECEIPT DATE [TERMINAL]"

/**
 * Runs one call against the terminal at HOST:PORT and prints what it returns; the debug lines go
 * to stderr.
 */
fun main(args: Array<String>) {
    // Fewer than three arguments means there is no command, so the program exits with status 2.
    if (args.size < 3) {
        System.err.println("usage: $USAGE")
        exitProcess(2)
    }
    val terminal =
        EcrTerminal.create(
            host = args[0],
            config = EcrConfig(port = args[1].toInt()),
            logger = EcrLogger { System.err.println(it) },
        )
    val rest = args.drop(3)
    // The optional TERMINAL is the last argument after the required ones.
    fun terminalId(required: Int) = rest.getOrElse(required) { "" }
    val answer =
        runBlocking {
            when (args[2]) {
                "probe" -> terminal.isReachable()
                "sale" -> terminal.sale(BigDecimal(rest[0]))
                "void" -> terminal.void(rest[0], terminalId(1))
                "refund" -> terminal.refund(BigDecimal(rest[0]), rest[1], rest[2], terminalId(3))
                "inquire" -> terminal.inquire(rest[0], rest[1], terminalId(2))
                "receipt" -> terminal.receipt(rest[0], rest[1], terminalId(2))
                else -> "usage: $USAGE"
            }
        }
    // probe prints true or false. Every other command prints the result's toString.
    println(answer)
}
