/*
 * Models the single answer to a transaction request: an approval, a decline, or a Failure when no
 * usable reply came back.
 */
package com.nordevel.ecr

/** Outcome of a terminal transaction request. Amounts are major-unit decimal strings. */
sealed interface EcrResult {
    /**
     * Every case carries the request's id, so each answer can be matched to the request that
     * produced it.
     */
    val requestId: String

    /**
     * Raw keeps the terminal's whole JSON reply as text.
     */
    data class Approved(
        override val requestId: String,
        val amount: String,
        val responseCode: String,
        val rrn: String,
        val authCode: String,
        val maskedPan: String,
        val partialApproval: Boolean,
        val requestedAmount: String,
        val raw: String,
    ) : EcrResult

    data class Declined(
        override val requestId: String,
        val responseCode: String,
        val reason: String,
        val raw: String,
    ) : EcrResult

    data class Failed(
        override val requestId: String,
        val failure: Failure,
    ) : EcrResult
}
