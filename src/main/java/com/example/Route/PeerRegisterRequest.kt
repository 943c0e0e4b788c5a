/*
 * Holds the one name field that kotlinx.serialization maps to and from JSON.
 */
package com.example.Route

import kotlinx.serialization.Serializable

@Serializable
data class PeerRegisterRequest(
    val name: String
)
