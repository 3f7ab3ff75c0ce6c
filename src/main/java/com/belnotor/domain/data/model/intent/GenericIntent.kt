package com.belnotor.domain.data.model.intent

import com.c.a.f

/**
 * Intent được gói thành POJO cho tầng Domain.
 */
data class GenericIntent(
    val action: String? = null,
    val data: f? = null,
    val type: String? = null,
)
