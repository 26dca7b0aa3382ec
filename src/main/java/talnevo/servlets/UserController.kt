package talnevo.servlets

import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.Crypto.hash
import talnevo.Crypto.updateSalt
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.services.PartDecoderService
import talnevo.utils.em
import talnevo.utils.json
import talnevo.utils.withTransaction
import talnevo.utils.writeJSON
import talnevo.wsInterop.WebSocketInteropClient
import talnevo.wsInterop.interopMessage

@WebServlet(value = ["/user", "/user/*"], name = "User")
@MultipartConfig
class UserController : HttpServlet() {
    /**
     * This method handles HTTP GET requests on /user/:id,
     * it will check if the user requested exists then return its details
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     */
    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = this.em
        if (req.pathInfo == null) {
            return writeJSON(res, json(1, "Missing URL parameter"))
        }

        // The path after the leading slash must be a decimal integer, for example "/12" gives 12.
        val userId = req.pathInfo.trimStart('/').toInt()
        val user = em.find(User::class.java, userId) ?: return writeJSON(res, json(1, "Unknown user"))
        writeJSON(res, json(0) {
            put("uid", user.id)
            put("username", user.username)
        })
    }

    /**
     * This method handles HTTP POST requests on /user,
     * it will create a user and send its user id and its api token
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     */
    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val em = this.em
        // Creation is only allowed on /user itself, with no id in the path.
        if (req.pathInfo != null || req.getPart("username") == null || req.getPart("password") == null) {
            return writeJSON(res, json(1, "Missing URL or POST parameters"))
        }

        val username = PartDecoderService.toString(req.getPart("username"))
        val password = PartDecoderService.toString(req.getPart("password"))

        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            return writeJSON(res, json(1, "Missing or empty POST parameters"))
        }

        // Check if user already exists
        val cb = em.criteriaBuilder
        val query = cb.createQuery()
        val root = query.from(User::class.java)
        query.where(cb.equal(root.get<String>("username"), username))

        // Usernames are kept unique by this lookup before the insert.
        if (em.createQuery(query).resultList.isNotEmpty()) {
            return writeJSON(res, json(1, "user already exists"))
        }

        // The username is the salt, so any later rename has to re-salt this hash, as doPut does.
        val hashedPassword = hash(password, username)

        val user = User(0, username, hashedPassword, apikey = AuthenticationController.generateApiKey())

        // Add the user to the global channel
        var chan = em.find(Channel::class.java, 1)

        // Channel id 1 is the global channel; the first registered user creates it with two rooms
        // named General.
        if (chan == null) { // if the channel does not exist
            // create it with two rooms and add the user to it
            chan = Channel(1, "global", "Global")
            val groom1 = Room(0, "General", 0)
            val groom2 = Room(0, "General", 1)
            user.channels.add(chan)
            chan.users.add(user)
            chan.rooms.add(groom1)
            chan.rooms.add(groom2)
            groom1.channel = chan
            groom2.channel = chan

            withTransaction(em) {
                persist(chan)
                persist(groom1)
                persist(groom2)
                persist(user)
            }
            
            // Send the create channel message
            WebSocketInteropClient.create().sendJSON(json {
                put("Controller", "Channel")
                put("Action", "Create")
                put("data", json {
                    put("cid", chan.id)
                })
            }).close()

        }

        user.channels.add(chan)
        chan.users.add(user)

        withTransaction(em) {
            persist(user)
            persist(chan)
        }
        
        // Send a user created message
        WebSocketInteropClient.create().sendJSON(json {
            put("Controller", "User")
            put("Action", "Create")
            put("data", json {
                put("uid", user.id)
                put("cid", chan.id)
            })
        }).close()



        writeJSON(res, json(0) {
            put("error", 0)
            put("uid", user.id)
            put("token", user.apikey)
        })
    }

    /**
     * This method handles HTTP PUT requests on /user/:id,
     * it will update the specified user's details.
     * If a new password is provided, it will be hashed with the username as salt,
     * otherwise the stored hash will be re-salted from the old username
     * to the new username
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     */
    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        val em = this.em
        // At least one of username or password must be sent.
        if (req.pathInfo == null || (req.getPart("username") == null && req.getPart("password") == null)) {
            return writeJSON(res, json(1, "Missing URL or POST parameters"))
        }

        var username: String? = null
        var password: String? = null
        val userId = req.pathInfo.trimStart('/').toInt()

        // Only the account whose id equals the request attribute user_id may be updated.
        if (req.getAttribute("user_id") as Int != userId) {
            return writeJSON(res, json(1, "You can not update a user that is not you"))
        }

        if (req.getPart("username") != null) username = PartDecoderService.toString(req.getPart("username"))
        if (req.getPart("password") != null) password = PartDecoderService.toString(req.getPart("password"))

        val user = em.find(User::class.java, userId)

        // Captured before the rename, because the stored hash is salted with the username and
        // updateSalt needs both the old and the new salt.
        val oldName = user.username

        // A blank username leaves the current name in place.
        if (username != null && username.isNotBlank()) user.username = username

        // With no new password the existing hash is moved from the old username salt to the new
        // one, so a rename keeps the old password valid; if the name is unchanged, both salts are
        // equal.
        if (password.isNullOrBlank()) { // The user did not give a new password
            user.password = updateSalt(user.password, oldName, user.username)
        } else {
            user.password = hash(password, user.username)
        }

        withTransaction(em) { merge(user) }
        
        // Send user update message
        WebSocketInteropClient.create().sendJSON(interopMessage("User", "Update") { put("uid", userId) }).close()

        writeJSON(res, json(0) {
            put("uid", user.id)
            put("username", user.username)
        })
    }

    /**
     * This method handles HTTP DELETE requests on /user/:id,
     * it will send a user deletion message for the specified user.
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     */
    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        if (req.pathInfo == null) {
            return writeJSON(res, json(1, "Missing URL parameter"))
        }
        val userId = req.pathInfo.trimStart('/').toInt()

        // Only the account whose id equals the request attribute user_id may be deleted.
        if (req.getAttribute("user_id") as Int != userId) {
            return writeJSON(res, json(1, "You can not delete a user that is not you"))
        }

        // Nothing is removed from the database here; the only effect is the Delete message.
        WebSocketInteropClient.create().sendJSON(interopMessage("User", "Delete") { put("uid", userId) }).close()

        writeJSON(res, json(0))
    }

}
