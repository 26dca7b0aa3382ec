/*
 * Handles GET on /user/token. It reads HTTP Basic credentials, hashes the password with the
 * username as salt, and looks up a User whose stored username and hash both match. It then saves a
 * fresh random API key on that user and returns the user id and key as JSON. A failure in the
 * lookup or the save is answered with status 401 and an error object.
 */
package talnevo.servlets

import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import talnevo.Crypto.hash
import talnevo.JPA.entities.User
import talnevo.utils.em
import talnevo.utils.json
import talnevo.utils.withTransaction
import talnevo.utils.writeJSON

@WebServlet(name = "Authentication", value = arrayOf("/user/token"))
@MultipartConfig
class AuthenticationController : HttpServlet() {

    companion object {
        fun generateApiKey(): String {
            val array = ByteArray(16)
            SecureRandom().nextBytes(array)
            // Signum 1 keeps the 128 random bits non-negative. toString(16) drops leading zeros,
            // so the key can be shorter than 32 hex characters.
            return BigInteger(1,array).toString(16)
        }
    }

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = this.em

        val header = req.getHeader("Authorization")

        if (header.isNullOrBlank()) {
            writeJSON(res, json(1, "No credentials found"))
            return
        }

        val token = Regex("Basic (.*)").find(header)?.groupValues?.get(1)
        val decodedToken = String(Base64.getDecoder().decode(token))
        // The lazy first group splits at the first colon, so "bob:a:b" gives username "bob" and
        // password "a:b".
        val credentials = Regex("(.*?):(.*)").find(decodedToken)?.groupValues
        val username = credentials?.get(1)
        val password = credentials?.get(2)

        // If either part is missing or blank, the handler returns without writing a body.
        if (password.isNullOrBlank() || username.isNullOrBlank()) return

        val hashedPassword = hash(password, username)

        val cb = em.criteriaBuilder
        val query = cb.createQuery()
        val userRoot = query.from(User::class.java)
        val unamecriteria = userRoot.get<String>("username")
        val passcreiteria = userRoot.get<String>("password")
        query.where(cb.equal(unamecriteria, username),
                cb.equal(passcreiteria, hashedPassword))

        try {
            // singleResult throws when no row or more than one row matches, and the catch below
            // turns that into the 401 reply.
            val user = em.createQuery(query).singleResult as User
            user.apikey = generateApiKey()

            withTransaction(em) { persist(user) }
            writeJSON(res, json(0) {
                put("uid", user.id)
                put("token", user.apikey)
            })
        } catch (e: Exception) {
            writeJSON(res, json(1, "Invalid credentials"))
            res.status = 401
            return
        }
    }
}
