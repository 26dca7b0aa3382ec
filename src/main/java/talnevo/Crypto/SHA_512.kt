/*
 * Combines a SHA-512 digest of a secret with a SHA-512 digest of a salt by byte-wise XOR and
 * returns the result as Base64. updateSalt reuses that XOR to swap the salt without needing the
 * secret.
 */
package talnevo.Crypto

import java.security.MessageDigest
import java.util.Base64
import kotlin.experimental.xor

fun hash(toHash: String, salt: String): String {
    val mda = MessageDigest.getInstance("SHA-512")
    val bsalt = mda.digest(salt.toByteArray())
    val pass = mda.digest(toHash.toByteArray())
    var bs = ByteArray(pass.size)

    // XOR the password digest with the salt digest
    bs = bs.mapIndexed {
        i, b ->
        pass[i] xor bsalt[i]
    }.toByteArray()

    return String(Base64.getEncoder().encode(bs))
}

fun updateSalt(hash: String, oldSalt: String, newSalt: String) : String {

    val mda = MessageDigest.getInstance("SHA-512")

    val salt = mda.digest(oldSalt.toByteArray())
    val nsalt = mda.digest(newSalt.toByteArray())
    val h = Base64.getDecoder().decode(hash)

    // Remove the old salt digest and apply the new one
    var bs = ByteArray(nsalt.size)
    // XOR undoes itself, so h xor salt leaves the secret's digest and xor nsalt applies the new
    // salt. All three arrays are 64 bytes.
    bs = bs.mapIndexed {
        i, b ->
        h[i] xor salt[i] xor nsalt[i]
    }.toByteArray()

    return String(Base64.getEncoder().encode(bs))
}
