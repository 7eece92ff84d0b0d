package com.nordevel.ecr

/**
 * One row from the transaction listing, with the fields the app displays or
 * needs to act on the transaction later.
 */
data class EcrTransaction(
    val transactionId: String,
    val stan: String,
    val type: String,
    val status: String,
    val amount: String,
    val totalAmount: String,
    val currency: String,
    val transactionTime: String,
    val maskedPan: String,
    val cardHolderName: String,
    val rrn: String,
    val authCode: String,
    val batchId: String,
    val terminalId: String,
    val isRefunded: Boolean,
    val canVoid: Boolean,
    val canRefund: Boolean,
)
