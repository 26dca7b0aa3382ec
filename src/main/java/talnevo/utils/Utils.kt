/*
 * Shared persistence and JSON helpers: one lazily built factory for the "talnevo" unit, a new
 * entity manager on each read of em, JSON replies that carry an error code, and a transaction
 * wrapper.
 */
package talnevo.utils

import javax.persistence.EntityManager
import javax.persistence.EntityManagerFactory
import javax.persistence.Persistence
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletResponse
import org.json.JSONObject

val emf: EntityManagerFactory by lazy { Persistence.createEntityManagerFactory("talnevo") }

/**
 * Each read creates a new manager, which the caller must close.
 */
val HttpServlet.em: EntityManager
    get() = emf.createEntityManager()

fun json(error: Int, message: String? = null, init: JSONObject.() -> Unit = {}): JSONObject {
    val json = JSONObject()
    json.put("error", error)
    if (message != null) json.put("message", message)
    json.init()
    return json
}

fun json(init: JSONObject.() -> Unit): JSONObject = JSONObject().apply(init)

fun withTransaction(em: EntityManager, block: EntityManager.() -> Unit) {
    em.transaction.begin()
    // If the block throws, commit is skipped and the transaction is left open.
    em.block()
    em.transaction.commit()
}

fun writeJSON(res: HttpServletResponse, json: JSONObject) {
    res.contentType = "application/json"
    res.characterEncoding = "UTF-8"
    res.writer.write(json.toString())
}
