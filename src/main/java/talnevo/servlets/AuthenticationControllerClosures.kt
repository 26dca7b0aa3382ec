package talnevo.servlets

import javax.persistence.EntityManager
import org.json.JSONObject
import talnevo.JPA.entities.User

class AuthenticationControllerDoGetClosure(private val user: User) : (EntityManager) -> Unit {
    override fun invoke(em: EntityManager) {
        em.persist(user)
    }
}

class AuthenticationControllerDoGetClosure2(private val user: User) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("uid", user.id)
        json.put("token", user.apikey)
    }
}
