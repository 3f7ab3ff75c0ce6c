package com.belnotor.domain.data.model.librarysync

/** Exception có phân loại theo [problem]. */
class LibrarySyncException(
    val problem: LibrarySyncProblem,
    val detail: String?,
) : Exception(detail)
