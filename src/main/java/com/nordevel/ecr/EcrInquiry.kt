package com.nordevel.ecr

/**
 * Result of an ECR transaction inquiry, which looks up the original transaction by its
 * [requestId].
 */
sealed interface EcrInquiry {
    /** The request id that was inquired about. */
    val requestId: String

    /** The ECR found the transaction. Parsed [transaction] plus the [raw] message body. */
    data class Found(
        override val requestId: String,
        val transaction: EcrTransaction,
        val raw: String,
    ) : EcrInquiry

    /**
     * The ECR answered but found no matching transaction. [reason] is the ECR's own explanation,
     * [raw] preserves the full body.
     */
    data class NotFound(
        override val requestId: String,
        val reason: String,
        val raw: String,
    ) : EcrInquiry

    /** The inquiry itself failed. */
    data class Failed(
        override val requestId: String,
        val failure: Failure,
    ) : EcrInquiry
}
