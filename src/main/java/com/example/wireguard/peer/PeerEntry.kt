package com.example.wireguard.peer

import java.time.Instant

/**
 * isUse marks a leased peer; lastUsed records the last lease or release.
 */
data class PeerEntry(
    var peer: Peer,
    var isUse: Boolean = false,
    var lastUsed: Instant = Instant.now()
)
