package com.belnotor.domain.data.model.library

/**
 * Preview cho tab Library: 4 collection, mỗi cái có số item và thumbnails.
 */
data class LibraryOverview(
    val favorite: LibraryCollectionPreview,
    val followed: LibraryCollectionPreview,
    val mostPlayed: LibraryCollectionPreview,
    val downloaded: LibraryCollectionPreview,
)
