/*
 * Manages wg0.conf. On first use, if the file is missing, it writes an [Interface] section with
 * the server private key, address and port. After that it appends one [Peer] section per distinct
 * public key. PeerPool reads the path to count existing peers, and WireGuardServer appends through
 * the Peer overload before reloading.
 */
package com.example.wireguard.config

import com.example.wireguard.peer.Peer
import java.io.File

object ConfigStore {
    private const val CONFIG_PATH = "/etc/wireguard/wg0.conf"

    private const val SERVER_ADDRESS = "10.0.0.1/24"
    private const val LISTEN_PORT = 51820

    init {
        initConfig()
    }

    fun getConfigPath(): String = CONFIG_PATH

    fun appendPeerConfig(publicKey: String, ip: String) {
        val configFile = File(CONFIG_PATH)
        val current = configFile.readText()
        // This is a substring match on the key line; a reused pool entry keeps its key, so
        // registering it again leaves the file unchanged.
        if (current.contains("PublicKey = $publicKey")) {
            println("⚠️ Peer 已存在配置中，跳过写入")
            return
        }

        val peerConfig = """
            [Peer]
            PublicKey = $publicKey
            AllowedIPs = $ip
        """.trimIndent()

        // The leading newline keeps the new section separate from whatever the file ended with.
        configFile.appendText("\n$peerConfig\n")
        println("✅ 已添加 Peer 到配置: $ip")
    }

    /** 重载，直接接收 Peer */
    fun appendPeerConfig(peer: Peer) {
        appendPeerConfig(peer.publicKey, peer.ip)
    }

    /** 初始化 wg0.conf（只在首次时写入） */
    private fun initConfig() {
        val file = File(CONFIG_PATH)
        file.parentFile?.mkdirs()

        if (!file.exists()) {
            // 注意这里一次性把 Interface 和 Address、ListenPort 都写进去
            val baseConfig = """
                [Interface]
                PrivateKey = ${ServerKeyStore.getOrCreatePrivateKey()}
                Address = $SERVER_ADDRESS
                ListenPort = $LISTEN_PORT
            """.trimIndent()
            // The file is created owner-only before the private key is written into it, and the
            // exists check above keeps createFile from failing on an existing file.
            ServerKeyStore.createOwnerOnly(file)
            file.writeText(baseConfig + "\n")
            println("✅ WireGuard 配置文件已初始化: $CONFIG_PATH")
        }
    }
}
