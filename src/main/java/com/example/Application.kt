/*
 * Starts the Netty engine from the application configuration; module installs Gson body
 * conversion, loads the key store, config store and WireGuard server before any request arrives,
 * then mounts the /vpn routes and the root route.
 */
package com.example

import com.example.Route.vpnRoute
import com.example.wireguard.WireGuardServer
import com.example.wireguard.config.ConfigStore
import com.example.wireguard.config.ServerKeyStore
import io.ktor.serialization.gson.gson
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.netty.EngineMain
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing

fun main(args: Array<String>) {
    EngineMain.main(args)
}
fun Application.module() {
    install(ContentNegotiation) { gson() }
    // Touch the singletons so they are initialized at startup
    ServerKeyStore
    ConfigStore
    WireGuardServer
    routing {
        vpnRoute()
    }
// Ktor reuses the routing tree installed above for this second routing call, so both route sets
// are served together.
configureRouting()
}
