/*
 * Stores the server private key in one file, generating it with wg on the first call and reading
 * it back on later calls. The init block makes the key exist as soon as the object is touched.
 * ConfigStore embeds that key in wg0.conf and reuses the owner-only file creation.
 */
package com.example.wireguard.config

import com.example.wireguard.peer.PeerKeyGenerator
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

object ServerKeyStore {

    private const val PRIVATE_KEY_PATH = "/etc/wireguard/server_private.key"

    init {
        getOrCreatePrivateKey()
    }

    fun getOrCreatePrivateKey(): String {
        val file = File(PRIVATE_KEY_PATH)
        file.parentFile?.mkdirs()

        if (!file.exists()) {
            // 如果不存在，生成新的私钥
            val (_, privateKey) = PeerKeyGenerator.generateKeyPair()
            createOwnerOnly(file)
            file.writeText(privateKey)
            println("Generated new server private key and saved to $PRIVATE_KEY_PATH")
        }

        // Reading back after a fresh write means both paths return the same trimmed file text.
        return file.readText().trim()
    }

    /** Creates a file readable and writable by its owner only, for files that hold the private key. */
    fun createOwnerOnly(file: File) {
        val ownerOnly = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))
        Files.createFile(file.toPath(), ownerOnly)
    }

    fun getPublicKey(): String {
        val privateKey = getOrCreatePrivateKey()
        return PeerKeyGenerator.getPublicKey(privateKey)
    }
}
