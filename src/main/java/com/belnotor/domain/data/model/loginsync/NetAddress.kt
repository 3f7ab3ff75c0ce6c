package com.belnotor.domain.data.model.loginsync

/** An IP address and the name of its network interface. */
data class NetAddress(val interfaceName: String, val ip: String)
