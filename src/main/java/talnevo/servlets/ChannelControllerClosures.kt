package talnevo.servlets

import javax.persistence.EntityManager
import javax.servlet.http.HttpServletRequest
import org.json.JSONObject
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.wsInterop.InteropMessage

class ChannelControllerDoGetClosure(private val chan: List<Any?>) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("channels", chan.map {
            it as Channel
            JSONObject().put("cid", it.id).put("name", it.name).put("link", it.link)
        })
    }
}

/**
 * The channel's details; req is the request that asks for them
 */
class ChannelControllerDoGetClosure2(private val chan: Channel, private val req: HttpServletRequest) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("cid", chan.id)
        json.put("name", chan.name)
        json.put("link", chan.link)
        json.put("users", chan.users.map { it.id })
        json.put("rooms", chan.rooms.map { JSONObject().put("rid", it.id).put("name", it.name).put("type", it.type) })
        json.put("messages", ChannelController.generateRandomMesages().map {
            JSONObject().put("content", it.content).put("uid", it.user.id)
        })
    }
}

class ChannelControllerDoPostClosure(
        private val chan: Channel,
        private val groom1: Room,
        private val groom2: Room,
        private val user: User
) : (EntityManager) -> Unit {
    override fun invoke(em: EntityManager) {
        em.persist(chan)
        em.persist(groom1)
        em.persist(groom2)
        em.persist(user)
    }
}

class ChannelControllerDoPostClosure2(chan: Channel) : InteropMessage("Channel", "Create", JSONObject().put("cid", chan.id))

class ChannelControllerDoPostClosure3(private val chan: Channel) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("cid", chan.id)
    }
}

class ChannelControllerDoPutClosure(private val chan: Channel) : (EntityManager) -> Unit {
    override fun invoke(em: EntityManager) {
        em.merge(chan)
    }
}

class ChannelControllerDoPutClosure2(chan: Channel) : InteropMessage("Channel", "Update", JSONObject().put("cid", chan.id))

class ChannelControllerDoDeleteClosure(chanId: Int) : InteropMessage("Channel", "Delete", JSONObject().put("cid", chanId))
