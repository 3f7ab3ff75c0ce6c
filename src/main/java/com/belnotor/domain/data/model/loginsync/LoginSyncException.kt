package com.belnotor.domain.data.model.loginsync

/** Login sync failure with its reason and an optional detail message. */
class LoginSyncException(
    val reason: Reason,
    val detail: String?,
) : Exception(detail) {
    /**
     * The detail is also the exception message, so the message is null without it.
     */
    enum class Reason { UNREACHABLE, CODE_EXPIRED, FAILED }
}
