// Sign-in stand-in: "mint" prints a development token for the jwtfilter replacement (a JWS signed
// RS256 with the private key of dev-keys.properties, inside a JWE RSA-OAEP-256 + A256GCM for its public key); "serve"
// answers the translation URL with the labels of translations.json.
package de.braretix.stubs.signin;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

public final class SignIn {

  public static void main(final String[] args) throws Exception {
    if (args.length == 3 && args[0].equals("mint")) {
      System.out.println(mint(args[1], args[2], Duration.ofHours(Long.getLong("signin.hours", 12))));
    } else if (args.length == 1 && args[0].equals("serve")) {
      serve(System.getProperty("signin.host", "127.0.0.1"), Integer.getInteger("signin.port", 8092));
    } else {
      System.err.println("usage: mint <profileId> <tenantId> | serve");
      System.exit(2);
    }
  }

  static String mint(final String profileId, final String tenantId, final Duration validity)
      throws Exception {
    final KeyFactory rsa = KeyFactory.getInstance("RSA");
    final Instant now = Instant.now();
    final SignedJWT jws = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder()
        .subject(profileId)
        .claim("tenantId", tenantId)
        .issueTime(Date.from(now))
        .expirationTime(Date.from(now.plus(validity)))
        .build());
    jws.sign(new RSASSASigner(rsa.generatePrivate(new PKCS8EncodedKeySpec(key("just.common.jwt.privateKey")))));
    final JWEObject jwe = new JWEObject(
        new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).contentType("JWT").build(),
        new Payload(jws));
    jwe.encrypt(new RSAEncrypter(
        (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(key("just.common.jwt.publicKey")))));
    return jwe.serialize();
  }

  private static byte[] key(final String property) throws Exception {
    final java.util.Properties keys = new java.util.Properties();
    try (var in = Files.newBufferedReader(Path.of("dev-keys.properties"))) {
      keys.load(in);
    }
    return Base64.getDecoder().decode(keys.getProperty(property));
  }

  /** GET /translations?...&lng=de answers {"de": <translations.json "de">}, read per request. */
  static void serve(final String host, final int port) throws Exception {
    final HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/translations", exchange -> {
      int status = 200;
      String body;
      try {
        final String lng = param(exchange, "lng");
        final Object labels = JSONObjectUtils.parse(Files.readString(Path.of("translations.json"))).get(lng);
        body = JSONObjectUtils.toJSONString(labels == null ? Map.of() : Map.of(lng, labels));
      } catch (Exception e) {
        status = 500;
        body = JSONObjectUtils.toJSONString(Map.of("error", e.toString()));
      }
      final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    System.out.println("sign-in stand-in listening on " + host + ":" + port);
  }

  private static String param(final HttpExchange exchange, final String name) {
    final String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      for (final String pair : query.split("&")) {
        final String[] kv = pair.split("=", 2);
        if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
          return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
      }
    }
    return "";
  }
}
