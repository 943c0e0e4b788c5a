package com.example.wireguard.peer

/**
 * 存储 WireGuard peer 的配置信息
 * (供客户端使用，包含私钥)
 */
data class Peer(
    val name: String,
    val publicKey: String,
    val privateKey: String,
    val ip: String,
    val dns: String = "1.1.1.1",
    val allowedIps: String = "0.0.0.0/0"
)
