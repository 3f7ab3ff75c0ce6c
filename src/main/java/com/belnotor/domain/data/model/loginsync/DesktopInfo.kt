package com.belnotor.domain.data.model.loginsync

/** The desktop the user paired with. */
data class DesktopInfo(val name: String, val os: String)
