/*
 * JSON reply from /vpn/register holding the peer's key pair and address.
 */
package com.example.Route

import kotlinx.serialization.Serializable

@Serializable
data class PeerRegisterResponse(
    val privateKey: String,
    val publicKey: String,
    val ip: String
)
