/*
 * Pairs a collection's item count with its thumbnail strings; nothing ties count to the list size.
 */
package com.belnotor.domain.data.model.library

data class LibraryCollectionPreview(
    val count: Int,
    val thumbnails: List<String>,
)
