package com.example.wireguard.peer

import java.io.OutputStreamWriter

/**
 * WireGuard Key Generator
 * 通过调用 wg 命令生成密钥对
 */
object PeerKeyGenerator {

    /**
     * 生成一对 WireGuard 密钥，返回 (publicKey, privateKey)
     */
    fun generateKeyPair(): Pair<String, String> {
        // 1. 生成 privateKey
        val privateKey = runCommand(listOf("wg", "genkey")).trim()

        // 2. 根据 privateKey 生成 publicKey
        val publicKey = runCommand(listOf("wg", "pubkey"), input = privateKey).trim()

        // The order is public then private, so callers destructure as (publicKey, privateKey).
        return publicKey to privateKey
    }

    /**
     * 仅生成私钥
     */
    fun generatePrivateKey(): String {
        return runCommand(listOf("wg", "genkey")).trim()
    }

    /**
     * 根据私钥生成公钥
     */
    fun getPublicKey(privateKey: String): String {
        return runCommand(listOf("wg", "pubkey"), input = privateKey).trim()
    }

    // ================== 内部工具 ================== //

    private fun runCommand(command: List<String>): String {
        // stderr is merged into stdout, so a failing wg's error text becomes the exception message.
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()

        // Reading to end of stream waits for the command to finish output; a non-zero exit code
        // throws.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output.trim() }
        return output
    }

    private fun runCommand(command: List<String>, input: String): String {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()

        // Closing stdin signals end of input; wg pubkey waits for it before printing.
        val writer = OutputStreamWriter(process.outputStream)
        writer.write(input)
        writer.flush()
        writer.close()

        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output.trim() }
        return output
    }
}
