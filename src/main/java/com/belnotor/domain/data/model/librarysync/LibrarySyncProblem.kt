package com.belnotor.domain.data.model.librarysync

/**
 * Nguyên nhân thất bại của nỗ lực ghép/đồng bộ.
 */
enum class LibrarySyncProblem {
    /** Không kết nối được peer nào. */
    UNREACHABLE,

    /** Cần quyền truy cập mạng cục bộ. */
    NEEDS_LOCAL_NETWORK_PERMISSION,

    /** Quyền truy cập không còn hợp lệ ở peer kia. */
    REVOKED,

    /** Cổng đã bị chiếm trên máy này. */
    PORT_IN_USE,

    /** Mạng trên Windows đang được đặt là Public. */
    WINDOWS_PUBLIC_NETWORK,

    /**
     * Generic failure, distinct from the specific causes listed above.
     */
    FAILED,
}
