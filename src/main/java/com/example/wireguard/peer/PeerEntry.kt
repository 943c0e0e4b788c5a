package com.example.wireguard.peer

import java.time.Instant

/**
 * inUse marks a leased peer; lastUsed records the last lease or release.
 */
data class PeerEntry(
    var peer: Peer,
    var inUse: Boolean = false,
    var lastUsed: Instant = Instant.now()
)
