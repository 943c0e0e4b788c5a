/*
 * Checks the application end to end on the host's own WireGuard setup. Starting the app should
 * write a server key and wg0.conf and bring up wg0, and the root and public-key routes should
 * answer. Registering should hand out distinct peers that appear once in the config and in wg0.
 * PeerPool is also called directly: a released peer goes to the next registration, and concurrent
 * leases never share a peer. Files, interface and pool persist between tests and runs, so earlier
 * peers are still present.
 */
package com.example

import com.example.Route.PeerRegisterResponse
import com.example.wireguard.peer.Peer
import com.example.wireguard.peer.PeerPool
import com.google.gson.Gson
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.config.ApplicationConfig
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

// Runs against the real host: wg, wg-quick and wireguard-go, /etc/wireguard and the interface wg0.
class ApplicationTest {
    /**
     * Both files are only read here, after the application has written them.
     */
    private val keyFile = File("/etc/wireguard/server_private.key")
    private val configFile = File("/etc/wireguard/wg0.conf")

    companion object {
        // Leaves wg0 down, so that a server started after the tests brings it up itself.
        @JvmStatic
        @AfterAll
        fun bringDownWg0() {
            // waitFor blocks until wg-quick exits, and its exit code is ignored, so an interface
            // that is already down does not fail the run.
            ProcessBuilder("wg-quick", "down", "wg0").start().waitFor()
        }
    }

    // The modules are those of application.conf, as EngineMain loads them.
    private fun testApp(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        // Loading the config makes the test server install the same modules as a normal start.
        environment { config = ApplicationConfig("application.conf") }
        block()
    }

    /**
     * Closing stdin before reading stdout lets commands that read until end of input, such as wg
     * pubkey, finish. Only trimmed stdout is returned; stderr and the exit code are not checked.
     */
    private fun run(vararg command: String, input: String = ""): String {
        val process = ProcessBuilder(*command).start()
        process.outputStream.use { it.write(input.toByteArray()) }
        return process.inputStream.bufferedReader().readText().trim()
    }

    private fun publicKeyOf(privateKey: String) = run("wg", "pubkey", input = privateKey)

    /**
     * Counts exact whole-line matches, so an entry written twice counts as 2, not 1.
     */
    private fun occurrences(line: String) = configFile.readLines().count { it == line }

    private fun permissionsOf(file: File) =
        PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()))

    /**
     * Builds the JSON by string interpolation and parses the reply with Gson into the response
     * type.
     */
    private suspend fun ApplicationTestBuilder.register(name: String): PeerRegisterResponse {
        val response = client.post("/vpn/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"name": "$name"}""")
        }
        return Gson().fromJson(response.bodyAsText(), PeerRegisterResponse::class.java)
    }

    @Test
    fun startMakesKeyConfigAndBringsUpWg0() = testApp {
        // Starts the modules now rather than on the first client call, so the files and wg0 exist
        // before they are read.
        startApplication()
        val serverKey = keyFile.readText().trim()
        // A WireGuard key is 32 bytes, which is 44 characters in base64.
        assertEquals(44, serverKey.length)
        assertTrue(configFile.readText().startsWith("[Interface]\nPrivateKey = $serverKey\n"))
        // Comparing with what wg0 reports shows that the running interface uses the key from the
        // file.
        assertEquals(publicKeyOf(serverKey), run("wg", "show", "wg0", "public-key"))
        // Both files hold the server's private key.
        assertEquals("rw-------", permissionsOf(keyFile))
        assertEquals("rw-------", permissionsOf(configFile))
    }

    @Test
    fun rootAnswersHelloWorld() = testApp {
        assertEquals("Hello World!", client.get("/").bodyAsText())
    }

    @Test
    fun publicKeyIsThatOfTheServerKeyFile() = testApp {
        val body = client.get("/vpn/public-key").bodyAsText()
        val answer = Gson().fromJson(body, Map::class.java)
        assertEquals(publicKeyOf(keyFile.readText()), answer["publicKey"])
    }

    @Test
    fun registerHandsOutTwoPeersAndLoadsThemIntoWg0() = testApp {
        val alice = register("alice")
        val bob = register("bob")
        assertNotEquals(alice.publicKey, bob.publicKey)
        assertNotEquals(alice.ip, bob.ip)
        assertTrue(alice.ip.matches(Regex("10\\.0\\.0\\.\\d+/32")))
        // wg show peers prints one public key per line.
        val loaded = run("wg", "show", "wg0", "peers").lines()
        for (peer in listOf(alice, bob)) {
            assertEquals(peer.publicKey, publicKeyOf(peer.privateKey))
            assertEquals(1, occurrences("PublicKey = ${peer.publicKey}"))
            // Also across restarts, whose wg0.conf keeps the earlier peers.
            assertEquals(1, occurrences("AllowedIPs = ${peer.ip}"))
            assertTrue(peer.publicKey in loaded)
        }
    }

    @Test
    fun releasedPeerIsHandedOutAgainAndNotAppendedTwice() = testApp {
        val carol = register("carol")
        assertEquals(carol.publicKey, PeerPool.findByName("carol")?.publicKey)
        assertTrue(PeerPool.listAll().any { it.peer.name == "carol" && it.inUse })

        // Releasing a leased peer returns true, while an unknown name returns false.
        assertTrue(PeerPool.releasePeer("carol"))
        assertFalse(PeerPool.listAll().first { it.peer.name == "carol" }.inUse)
        assertFalse(PeerPool.releasePeer("nobody"))

        val reused = register("dave")
        // The new name gets back the released peer's response unchanged, with the same keys and
        // IP.
        assertEquals(carol, reused)
        assertEquals(1, occurrences("PublicKey = ${carol.publicKey}"))
        // Every pooled peer is in use again, so dave took carol's peer rather than a new one.
        assertTrue(PeerPool.listAll().all { it.inUse })
    }

    @Test
    fun concurrentLeasesNeverShareAPeer() {
        val names = (1..8).map { "lease$it" }
        // Creates the eight peers first, so each round only leases existing ones.
        names.forEach { PeerPool.getOrCreatePeer(it) }
        repeat(300) {
            names.forEach { PeerPool.releasePeer(it) }
            val start = CountDownLatch(1)
            val leased = ConcurrentLinkedQueue<Peer>()
            // All threads wait on the latch and then lease together, which makes a race over the
            // same free peer likely.
            names.map { thread { start.await(); leased.add(PeerPool.getOrCreatePeer(it)) } }
                .also { start.countDown() }.forEach { it.join() }
            // Eight distinct public keys mean that no two threads got the same peer; repeating the
            // round 300 times gives a race more chances to show.
            assertEquals(names.size, leased.map { it.publicKey }.toSet().size)
        }
    }
}
