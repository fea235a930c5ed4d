package com.telvovia.domain

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * Wraps the ledger's vault key for one device's one-time public key (RSA-OAEP), so that only the
 * holder of the matching private key can unwrap it.
 */
object LedgerKeyExchange {
    private const val TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"

    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** X.509 SubjectPublicKeyInfo bytes. */
    fun publicKeyBytes(key: PublicKey): ByteArray = key.encoded

    /** PKCS#8 bytes. */
    fun privateKeyBytes(key: PrivateKey): ByteArray = key.encoded

    fun publicKeyFrom(bytes: ByteArray): PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(bytes))

    fun privateKeyFrom(bytes: ByteArray): PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(bytes))

    fun wrap(key: ByteArray, publicKey: PublicKey): ByteArray =
        Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, publicKey) }.doFinal(key)

    /** Throws when [wrapped] was not wrapped for this key. */
    fun unwrap(wrapped: ByteArray, privateKey: PrivateKey): ByteArray =
        Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, privateKey) }.doFinal(wrapped)
}
