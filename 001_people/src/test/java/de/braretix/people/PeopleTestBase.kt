package de.braretix.people

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Date
import java.util.Properties
import java.util.UUID

/**
 * Runs the whole program on a random port against the hosts that stubs/hosts.sh starts
 * (PostgreSQL, Kafka, Solr, the permission replacement, the sign-in stand-in).
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    // PRIMARY: the scheduled jobs (ScheduledJobs) exist in the test context too.
    properties = ["service.cluster-position=PRIMARY"],
)
abstract class PeopleTestBase {
    @LocalServerPort
    var port = 0

    @Value("\${spring.kafka.bootstrap-servers}")
    lateinit var bootstrapServers: String

    /** Tokens as the sign-in stand-in mints them, with its development key pair. */
    fun token(profileId: Long, tenantId: UUID = TENANT): String {
        val keys = Properties().apply { Files.newBufferedReader(Path.of("stubs/signin/dev-keys.properties")).use { load(it) } }
        fun key(name: String) = Base64.getDecoder().decode(keys.getProperty(name))
        val rsa = KeyFactory.getInstance("RSA")
        val claims = JWTClaimsSet.Builder().subject(profileId.toString()).claim("tenantId", tenantId.toString())
            .expirationTime(Date.from(Instant.now().plusSeconds(3600))).build()
        val jws = SignedJWT(JWSHeader(JWSAlgorithm.RS256), claims)
        jws.sign(RSASSASigner(rsa.generatePrivate(PKCS8EncodedKeySpec(key("just.common.jwt.privateKey")))))
        val jwe = JWEObject(
            JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).contentType("JWT").build(),
            Payload(jws)
        )
        jwe.encrypt(RSAEncrypter(rsa.generatePublic(X509EncodedKeySpec(key("just.common.jwt.publicKey"))) as RSAPublicKey))
        return jwe.serialize()
    }

    /** An HTTP call to the running program; [auth] is a token sent as Bearer header, or null. */
    fun call(method: String, path: String, auth: String? = null, body: Any? = null, cookie: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port$path"))
            .timeout(Duration.ofSeconds(60))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(if (it is String) it else JSON.writeValueAsString(it)) }
                ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        auth?.let { request.header("Authorization", "Bearer $it") }
        cookie?.let { request.header("Cookie", it) }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    fun json(response: HttpResponse<String>): JsonNode = JSON.readTree(response.body())

    /** Puts a record on a topic, as the program's neighbour services do; a null value is a tombstone. */
    fun send(topic: String, key: String, value: String?) {
        KafkaProducer(
            mapOf<String, Any>("bootstrap.servers" to bootstrapServers), StringSerializer(), StringSerializer()
        ).use { it.send(ProducerRecord(topic, key, value)).get() }
    }

    /** Reads a topic from the beginning until [found] holds for a record (key, value), or fails after [seconds]. */
    fun awaitRecord(topic: String, seconds: Long = 30, found: (String?, String?) -> Boolean): Pair<String?, String?> {
        KafkaConsumer(
            mapOf<String, Any>(
                "bootstrap.servers" to bootstrapServers,
                "group.id" to "test-" + UUID.randomUUID(),
                "auto.offset.reset" to "earliest"
            ), StringDeserializer(), StringDeserializer()
        ).use { consumer ->
            consumer.subscribe(listOf(topic))
            val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
            while (System.nanoTime() < end) {
                consumer.poll(Duration.ofMillis(500)).firstOrNull { found(it.key(), it.value()) }
                    ?.let { return it.key() to it.value() }
            }
        }
        throw AssertionError("no matching record on $topic within $seconds s")
    }

    /** Repeats [check] until it passes or [seconds] run out (for what the program does asynchronously). */
    fun <T> eventually(seconds: Long = 30, check: () -> T): T {
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (true) {
            try {
                return check()
            } catch (e: Throwable) { // an assertion, or a field missing from a refusal's body
                if (System.nanoTime() > end) throw e
                Thread.sleep(300)
            }
        }
    }

    @Autowired
    lateinit var listeners: KafkaListenerEndpointRegistry

    /** Waits until Kafka listener [id] holds its partitions; a consumer starting at "latest" misses records sent before. */
    fun awaitListener(id: String) = eventually { assertTrue(listeners.getListenerContainer(id)!!.assignedPartitions!!.isNotEmpty()) }

    /** Puts a profile on `just.persons` as the profile service does; [more] adds or replaces fields (birthday etc.). */
    fun sendProfile(id: Long, tenantId: UUID, firstName: String, lastName: String, vararg more: Pair<String, Any>) = send(
        "just.persons", "PROFILE,$id", JSON.writeValueAsString(mapOf(
            "id" to "PROFILE,$id", "tenantId" to "TENANT,$tenantId", "firstName" to firstName, "lastName" to lastName,
            "blocked" to false, "active" to true, "deleted" to false, "modifiedAt" to Instant.now().toString()) + more)
    )

    companion object {
        /** The tenant of the permission replacement's seed (stubs/permission-server/seed.json). */
        val TENANT: UUID = UUID.fromString("11111111-1111-1111-1111-111111111111")
        val HTTP: HttpClient = HttpClient.newHttpClient()
        val JSON: JsonMapper = JsonMapper.builder().build()
    }
}
