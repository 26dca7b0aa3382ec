package talnevo.servlets

import javax.persistence.EntityManager
import org.json.JSONObject
import talnevo.JPA.entities.User
import talnevo.wsInterop.InteropMessage

class UserControllerDoGetClosure(private val user: User) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("uid", user.id)
        json.put("username", user.username)
    }
}

class UserControllerDoPutClosure(private val user: User) : (EntityManager) -> Unit {
    override fun invoke(em: EntityManager) {
        em.merge(user)
    }
}

class UserControllerDoPutClosure2(userId: Int) : InteropMessage("User", "Update", JSONObject().put("uid", userId))

class UserControllerDoPutClosure3(user: User) : (JSONObject) -> Unit by UserControllerDoGetClosure(user)

class UserControllerDoDeleteClosure(userId: Int) : InteropMessage("User", "Delete", JSONObject().put("uid", userId))
