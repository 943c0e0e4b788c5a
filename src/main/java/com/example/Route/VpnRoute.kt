/*
 * Exposes two /vpn endpoints: one returns the server public key, and the other registers a named
 * peer through WireGuardServer and returns the peer's keys and IP.
 */
package com.example.Route

import com.example.wireguard.WireGuardServer
import com.example.wireguard.config.ServerKeyStore
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Route.vpnRoute() {
    route("/vpn") {
        get("/public-key") {
            call.respond(mapOf("publicKey" to ServerKeyStore.getPublicKey()))
        }

        post("/register") {
            // Gson turns the JSON body into the request object, so a malformed body fails here
            // before any peer is registered.
            val request = call.receive<PeerRegisterRequest>()
            val peer = WireGuardServer.registerPeer(request.name)

            call.respond(
                PeerRegisterResponse(
                    privateKey = peer.privateKey,
                    publicKey = peer.publicKey,
                    ip = peer.ip
                )
            )
        }

    }
}
