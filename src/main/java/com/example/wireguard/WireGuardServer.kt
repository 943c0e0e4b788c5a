/*
 * Brings up the wg0 interface once when the object is first used. It registers peers by taking one
 * from PeerPool, appending it to wg0.conf and restarting the interface with wg-quick so the new
 * config is loaded. Registration is synchronized, so pool lookup, file append and reload run for
 * one caller at a time.
 */
package com.example.wireguard

import com.example.wireguard.config.ConfigStore
import com.example.wireguard.peer.Peer
import com.example.wireguard.peer.PeerPool

object WireGuardServer {

    init {
        startWireGuard()
    }

    @Synchronized
    fun registerPeer(name: String): Peer {
        val peer = PeerPool.getOrCreatePeer(name)
        ConfigStore.appendPeerConfig(peer)
        reloadWireGuard()
        return peer
    }

    private fun reloadWireGuard() {
        try {
            // Down must finish before up runs; the exit codes of both commands are not checked,
            // and only exceptions from starting or waiting are logged.
            ProcessBuilder("wg-quick", "down", "wg0").start().waitFor()
            ProcessBuilder("wg-quick", "up", "wg0").start().waitFor()
            println("✅ WireGuard 重新加载完成")
        } catch (e: Exception) {
            println("❌ Reload 失败: ${e.message}")
        }
    }

    private fun startWireGuard() {
        try {
            val process = ProcessBuilder("wg-quick", "up", "wg0")
                .inheritIO()
                .start()
            val code = process.waitFor()
            if (code == 0) {
                println("✅ WireGuard 接口启动成功")
            } else {
                println("❌ 启动失败，退出码: $code")
            }
        } catch (e: Exception) {
            println("❌ 启动失败: ${e.message}")
        }
    }
}
