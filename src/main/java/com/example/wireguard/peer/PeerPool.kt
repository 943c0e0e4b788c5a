/*
 * Keeps an in-memory list of peers with lease flags and hands out one per registration. Released
 * entries are reused before a new key pair and IP are generated. Reading the config path touches
 * ConfigStore first, which creates wg0.conf if missing, so counting its peers works. Every method
 * that reads or changes the list is synchronized.
 */
package com.example.wireguard.peer

import com.example.wireguard.config.ConfigStore
import java.io.File
import java.time.Instant

object PeerPool {

    private val pool = mutableListOf<PeerEntry>()

    /** 用于给新建的 Peer 分配 IP 的简单计数器（从 2 开始，跳过 wg0.conf 中已有的 Peer） */
    private var ipCounter = 2 + File(ConfigStore.getConfigPath()).readLines().count { it == "[Peer]" }

    /** 列出当前池内的所有 Peer（不可变快照） */
    @Synchronized
    fun listAll(): List<PeerEntry> = pool.toList()

    /** 根据name查找 */
    @Synchronized
    fun findByName(name: String): Peer? = pool.find { it.peer.name == name }?.peer

    /** 释放某个 Peer，标记为可复用 */
    @Synchronized
    fun releasePeer(name: String): Boolean {
        val entry = pool.find { it.peer.name == name } ?: return false
        entry.inUse = false
        // Returns false for an unknown name; lastUsed is updated on both release and reuse.
        entry.lastUsed = Instant.now()
        return true
    }

    /** 获取或创建一个可用 Peer */
    @Synchronized
    fun getOrCreatePeer(name: String): Peer {
        // 尝试复用
        val unused = pool.find { !it.inUse }
        // The first free entry is reused with only its name replaced, so its keys and IP pass to
        // the new owner.
        if (unused != null) {
            unused.inUse = true
            unused.peer = unused.peer.copy(name = name)
            unused.lastUsed = Instant.now()
            return unused.peer
        }

        // 否则新建一个，并加入池
        val newPeer = createNewPeer(name)
        // New entries start leased and are not handed out again until releasePeer clears the flag.
        val entry = PeerEntry(newPeer, true)
        pool.add(entry)
        return newPeer
    }

    /** 生成新的 Peer */
    private fun createNewPeer(name: String): Peer {
        val (publicKey, privateKey) = PeerKeyGenerator.generateKeyPair()
        val ip = "10.0.0.${ipCounter++}/32"

        return Peer(
            name = name,
            publicKey = publicKey,
            privateKey = privateKey,
            ip = ip
        )
    }
}
