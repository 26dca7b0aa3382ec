/*
 * Serves /channel. GET lists the caller's channels, or details one channel when an id follows the
 * path. POST creates a channel with two rooms, PUT changes its link or name, and DELETE checks
 * membership and sends a Delete notice. The caller is identified by the request attribute user_id,
 * which must be set before these handlers run. After each change a WebSocketInteropClient message
 * tells the socket side which channel changed. Replies are built with json and writeJSON: the
 * first argument is 0 on success, and 1 with a message on errors.
 */
package talnevo.servlets

import java.util.ArrayList
import java.util.Random
import javax.persistence.criteria.Path
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.json.JSONObject
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.services.PartDecoderService
import talnevo.utils.em
import talnevo.utils.json
import talnevo.utils.withTransaction
import talnevo.utils.writeJSON
import talnevo.wsInterop.WebSocketInteropClient
import talnevo.wsInterop.interopMessage

@WebServlet(name = "Channel", value = arrayOf("/channel", "/channel/*"))
@MultipartConfig
class ChannelController : HttpServlet() {

    companion object {
        /**
         * Builds sample messages for the channel detail reply without persisting them. Both loops
         * use inclusive ranges, so there are 6 to 15 messages of 2 to 4 sentences each. For
         * example, nextInt(10)=0 gives nbrOfMessags=5 and the range 0..5, which is six messages.
         */
        fun generateRandomMesages(): List<Message> {
            val messages = listOf("The quizzical leather debates the burst. ",
                    "The hate supervises the giant idea. ",
                    "The thoughtless apparatus enters the seat ",
                    "The rub pioneers the savory guide. ",
                    "The crack publishs the story. ",
                    "How does the defiant trouble implement the journey? ",
                    "How does the grubby range employ the history? ",
                    "Why does the secretary highlight the public bite? ",
                    "Why does the prose catalog the damaging process? ",
                    "How does the dependent breath convert the prose? ",
                    "The automatic education entertains the smile. ",
                    "The desire eliminates the zippy hate. ",
                    "The cuddly value administers the shade. ",
                    "The existence allocates the love. ")

            val nbrOfMessags = Random().nextInt(10) + 5

            val entites = ArrayList<Message>()

            for (i in 0..nbrOfMessags) {
                var content = ""
                for (k in 0..Random().nextInt(3) + 1) {
                    content += messages[Random().nextInt(messages.size - 1)]
                }

                // Only the user id, from 1 to 5, is read by the reply. The Room and the other User
                // fields are not used.
                val msg = Message(content, Room(0, "", 0), User(Random().nextInt(5) + 1, "", "", ""))

                entites.add(msg)
            }

            return entites.toList()
        }
    }

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = this.em

        // When nothing follows /channel the handler is in list mode. Otherwise the remaining path
        // segment is the channel id.
        if (req.pathInfo == null) {
            val cb = em.criteriaBuilder
            val query = cb.createQuery()
            val root = query.from(Channel::class.java)
            val uCriteria = root.get<Path<Any>>("users")

            // Filters on the users association against the caller's User entity. user_id must be
            // an Int attribute, or the cast throws.
            query.where(cb.equal(uCriteria, em.find(User::class.java, req.getAttribute("user_id") as Int)))

            val chan = em.createQuery(query).resultList

            writeJSON(res, json(0) {
                put("channels", chan.map {
                    it as Channel
                    JSONObject().put("cid", it.id).put("name", it.name).put("link", it.link)
                })
            })

            return
        }

        // "/12" gives 12. A non-numeric segment throws NumberFormatException.
        val chanId = req.pathInfo.trimStart('/').toInt()

        val cb = em.criteriaBuilder
        val query = cb.createQuery()
        val root = query.from(Channel::class.java)
        val uCriteria = root.get<Path<Any>>("users")
        val cidCriteria = root.get<Path<Any>>("id")

        // Both conditions must hold, so a channel the caller is not linked to is reported as not
        // found.
        query.where(cb.equal(uCriteria, em.find(User::class.java, req.getAttribute("user_id") as Int)),
                em.criteriaBuilder.equal(cidCriteria, chanId))

        val chan = em.createQuery(query).resultList.firstOrNull()

        if (chan != null) {
            chan as Channel
            writeJSON(res, json(0) {
                put("cid", chan.id)
                put("name", chan.name)
                put("link", chan.link)
                put("users", chan.users.map { it.id })
                put("rooms", chan.rooms.map { JSONObject().put("rid", it.id).put("name", it.name).put("type", it.type) })
                // These messages come from generateRandomMesages rather than the database, so they
                // differ on every request.
                put("messages", generateRandomMesages().map { JSONObject().put("content", it.content).put("uid", it.user.id) })
            })
        } else {
            writeJSON(res, json(1, "Channel not found"))
        }
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val em = this.em

        if (req.pathInfo != null) {
            writeJSON(res, json(1, "URL must not contain any parameter"))
            return
        }

        // Both multipart parts are required. Their contents are turned into strings by
        // PartDecoderService.
        if (req.getPart("link") == null || req.getPart("name") == null) {
            writeJSON(res, json(1, "Missing parameter"))
            return
        }

        val link = PartDecoderService.toString(req.getPart("link"))
        val name = PartDecoderService.toString(req.getPart("name"))

        val chan = Channel(0, link, name)

        // Every new channel starts with two rooms named General, which differ only in their third
        // argument (0 and 1).
        val groom1 = Room(0, "General", 0)
        val groom2 = Room(0, "General", 1)

        val user = em.find(User::class.java, req.getAttribute("user_id") as Int)
        // Both sides of the user-channel link are set, so the in-memory objects agree before they
        // are saved.
        user.channels.add(chan)
        chan.users.add(user)

        chan.apply {
            rooms.add(groom1)
            rooms.add(groom2)
        }

        groom1.apply {
            channel = chan

        }
        groom2.apply {
            channel = chan
        }

        // The channel, its two rooms and the updated user are saved together in one
        // withTransaction block.
        withTransaction(em) {
            persist(chan)
            persist(groom1)
            persist(groom2)
            persist(user)
        }

        // The notice is sent after the save. A new socket client is created for each call and
        // closed right after sending.
        WebSocketInteropClient.create().sendJSON(interopMessage("Channel", "Create") { put("cid", chan.id) }).close()

        writeJSON(res, json(0) { put("cid", chan.id) })
    }

    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        val em = this.em

        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameter"))
            return
        }

        val chanId = req.pathInfo.trimStart('/').toInt()
        val link: String?
        val name: String?

        if (req.getPart("link") == null) {
            link = null
        } else {
            link = PartDecoderService.toString(req.getPart("link"))
        }

        if (req.getPart("name") == null) {
            name = null
        } else {
            name = PartDecoderService.toString(req.getPart("name"))
        }

        // em.find returns null for an unknown id, and that case gets the same not-found reply as a
        // non-member.
        val chan = em.find(Channel::class.java, chanId)

        if (chan == null || chan.users.none { it.id == req.getAttribute("user_id") }) {
            writeJSON(res, json(1, "Channel not found"))
            return
        }

        // A blank or absent value leaves its field unchanged, so a PUT can update just one of the
        // two fields.
        if (!link.isNullOrBlank())
            chan.link = link

        if (!name.isNullOrBlank())
            chan.name = name

        withTransaction(em) { merge(chan) }

        WebSocketInteropClient.create().sendJSON(interopMessage("Channel", "Update") { put("cid", chan.id) }).close()

        writeJSON(res, json(0))
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {

        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameter"))
            return
        }

        val chanId = req.pathInfo.trimStart('/').toInt()

        // Channel id 1 is refused before any lookup.
        if (chanId == 1) {
            writeJSON(res, json(1, "You can't delete the Global channel"))
            return
        }

        val chan = this.em.find(Channel::class.java, chanId)
        if (chan == null || chan.users.none { it.id == req.getAttribute("user_id") }) {
            writeJSON(res, json(1, "Channel not found"))
            return
        }

        WebSocketInteropClient.create().sendJSON(interopMessage("Channel", "Delete") { put("cid", chanId) }).close()

        writeJSON(res, json(0))
    }
}
