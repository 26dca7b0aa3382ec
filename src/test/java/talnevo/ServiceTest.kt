/*
 * Runs end-to-end tests of the user and channel HTTP API against the webapp in embedded Jetty,
 * with a local WebSocket server that receives its interop messages. Service starts both once, on
 * first use, and points the webapp at that server through the "interop.url" property. Every
 * message received lands in a shared queue, which each test empties first and then reads in
 * arrival order through assertInterop. Tests share one running service and its stored data, so
 * each registers names of its own.
 */
package talnevo

import InteropServer
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.webapp.Configuration
import org.eclipse.jetty.webapp.WebAppContext
import org.java_websocket.WebSocket
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The webapp in Jetty as `mvn jetty:run` starts it, and the interop stand-in that it reports to */
object Service {
    /**
     * Filled on the WebSocket server's thread and read by the test thread, in arrival order.
     */
    val messages = LinkedBlockingQueue<JSONObject>()
    private val client = HttpClient.newHttpClient()
    private val base: String

    init {
        // Port 0 lets the OS pick a free port; the socket closes at once so the interop server can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        // start() runs the server on its own thread, so init does not block.
        object : InteropServer(port) {
            override fun onMessage(conn: WebSocket, message: String) {
                messages.add(JSONObject(message))
            }
        }.start()
        // Set before Jetty starts so that WebSocketInteropClient.create, which reads this
        // property, connects here.
        System.setProperty("interop.url", "ws://localhost:$port")

        // Port 0 again; the real port is read back from the connector after start.
        val server = Server(0)
        // Adds annotation scanning before the jetty-web.xml step, so annotated servlets and
        // filters such as ApiKeyFilter get registered.
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration")
        server.handler = WebAppContext().apply {
            contextPath = "/"
            resourceBase = "target/classes"
            extraClasspath = "target/classes"
            isParentLoaderPriority = true
        }
        server.start()
        base = "http://localhost:${(server.connectors[0] as ServerConnector).localPort}"
    }

    /** Sends fields as multipart/form-data, with auth as the Authorization header */
    fun send(method: String, path: String, auth: String? = null, vararg fields: Pair<String, String>): HttpResponse<String> {
        // Example: fields ("a" to "b") give one part named a holding b, then the closing --XyZ--
        // line.
        val body = fields.joinToString("") { (name, value) ->
            "--XyZ\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
        } + "--XyZ--\r\n"
        val request = HttpRequest.newBuilder(URI("$base$path"))
                .header("Content-Type", "multipart/form-data; boundary=XyZ")
                .method(method, HttpRequest.BodyPublishers.ofString(body))
        if (auth != null) request.header("Authorization", auth)
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }
}

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ServiceTest {

    /**
     * Parses the body as JSON; tests that check the HTTP status call Service.send directly.
     */
    private fun send(method: String, path: String, auth: String? = null, vararg fields: Pair<String, String>) =
            JSONObject(Service.send(method, path, auth, *fields).body())

    private fun register(name: String): JSONObject {
        val user = send("POST", "/user", null, "username" to name, "password" to "secret")
        // Each registration must send one User Create message naming channel 1, Global.
        assertInterop("User", "Create", "uid" to user.getInt("uid"), "cid" to 1)
        return user
    }

    /**
     * Example: carol and secret give "Basic " plus the Base64 of "carol:secret".
     */
    private fun basic(name: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$name:$password".toByteArray())

    private fun bearer(user: JSONObject) = "Bearer ${user["token"]}"

    /**
     * Waits up to 5 seconds; if nothing arrives, poll returns null and !! fails the test.
     */
    private fun assertInterop(controller: String, action: String, vararg data: Pair<String, Int>) {
        val message = Service.messages.poll(5, TimeUnit.SECONDS)!!
        assertEquals(controller, message["Controller"])
        assertEquals(action, message["Action"])
        // Data must match exactly, so an extra or missing key fails.
        assertEquals(mapOf(*data), message.getJSONObject("data").toMap())
    }

    /**
     * Drops messages left unread by earlier tests, so assertInterop sees only this test's
     * messages.
     */
    @BeforeEach
    fun clearInterop() = Service.messages.clear()

    /**
     * OrderAnnotation runs this before the unordered tests, so this registration creates Global.
     */
    @Test
    @Order(1)
    fun `register makes the Global channel on first use and joins each user to it`() {
        // Not done through register: the Channel Create for cid 1 arrives before the User Create.
        val ada = send("POST", "/user", null, "username" to "ada", "password" to "secret")
        assertEquals(0, ada["error"])
        assertTrue(ada.getString("token").isNotBlank())
        assertInterop("Channel", "Create", "cid" to 1)
        assertInterop("User", "Create", "uid" to ada.getInt("uid"), "cid" to 1)

        register("bob")
    }

    @Test
    fun `register refuses an empty or a taken username`() {
        // A blank username counts as empty.
        assertEquals("Missing or empty POST parameters", send("POST", "/user", null, "username" to " ", "password" to "x")["message"])
        register("taken")
        assertEquals("user already exists", send("POST", "/user", null, "username" to "taken", "password" to "x")["message"])
    }

    @Test
    fun `log in with Basic stores a new key, and a wrong password is refused`() {
        val user = register("carol")
        val login = send("GET", "/user/token", basic("carol", "secret"))
        assertEquals(user["uid"], login["uid"])
        // Logging in makes a new key, and the old one then gets 401 from the filter on /channel.
        assertNotEquals(user["token"], login["token"])
        assertEquals(0, send("GET", "/channel", bearer(login))["error"])
        assertEquals(401, Service.send("GET", "/channel", bearer(user)).statusCode())

        val wrong = Service.send("GET", "/user/token", basic("carol", "wrong"))
        assertEquals(401, wrong.statusCode())
        assertEquals("Invalid credentials", JSONObject(wrong.body())["message"])

        // The password pa:ss contains a colon and must still log in.
        send("POST", "/user", null, "username" to "lee", "password" to "pa:ss")
        assertEquals(0, send("GET", "/user/token", basic("lee", "pa:ss"))["error"])
        send("POST", "/user", null, "username" to "max", "password" to "max")
        // An unknown username gets 401.
        assertEquals(401, Service.send("GET", "/user/token", basic("nobody", "nobody")).statusCode())
    }

    @Test
    fun `read a user without its password or key`() {
        val uid = register("dave")["uid"]
        val user = send("GET", "/user/$uid")
        assertEquals(uid, user["uid"])
        assertEquals("dave", user["username"])
        // The reply must leave out the password and any key field.
        assertFalse(user.has("password") || user.has("token") || user.has("apikey"))
        // Assumes no user has id 99999.
        assertEquals("Unknown user", send("GET", "/user/99999")["message"])
    }

    @Test
    fun `rename keeps the password, and a new password replaces it`() {
        val user = register("erin")
        val uid = user.getInt("uid")
        // Only the username is sent; the login below with the old password checks it was kept.
        val renamed = send("PUT", "/user/$uid", bearer(user), "username" to "erin2")
        assertEquals("erin2", renamed["username"])
        assertInterop("User", "Update", "uid" to uid)
        val login = send("GET", "/user/token", basic("erin2", "secret"))
        assertEquals(uid, login["uid"])
        send("PUT", "/user/$uid", bearer(login), "password" to "newer")
        val relogin = send("GET", "/user/token", basic("erin2", "newer"))
        assertEquals(uid, relogin["uid"])
        // An empty password is ignored, so newer still works afterwards.
        send("PUT", "/user/$uid", bearer(relogin), "username" to "erin3", "password" to "")
        assertEquals(uid, send("GET", "/user/token", basic("erin3", "newer"))["uid"])
    }

    @Test
    fun `delete yourself`() {
        val user = register("fay")
        assertEquals(0, send("DELETE", "/user/${user["uid"]}", bearer(user))["error"])
        assertInterop("User", "Delete", "uid" to user.getInt("uid"))
    }

    @Test
    fun `a user can not change or delete another, nor act without a valid key`() {
        val gus = register("gus")
        val other = register("hal")["uid"]
        assertEquals("You can not update a user that is not you", send("PUT", "/user/$other", bearer(gus), "username" to "x")["message"])
        assertEquals("You can not delete a user that is not you", send("DELETE", "/user/$other", bearer(gus))["message"])

        // A DELETE with no key gets 401 from the filter.
        assertEquals(401, Service.send("DELETE", "/user/$other").statusCode())
        val unknown = Service.send("GET", "/channel", "Bearer nope")
        assertEquals(401, unknown.statusCode())
        // The filter's refusal body carries error 1.
        assertEquals(1, JSONObject(unknown.body())["error"])
    }

    @Test
    fun `create, list, read, change and delete channels`() {
        val owner = register("ivy")
        val uid = owner.getInt("uid")
        val cid = send("POST", "/channel", bearer(owner), "link" to "talk", "name" to "Talk").getInt("cid")
        assertInterop("Channel", "Create", "cid" to cid)

        val channels = send("GET", "/channel", bearer(owner)).getJSONArray("channels").map { (it as JSONObject).toMap() }
        // Exactly these two are expected, with Global as cid 1 and link global.
        assertEquals(setOf(mapOf("cid" to 1, "name" to "Global", "link" to "global"),
                mapOf("cid" to cid, "name" to "Talk", "link" to "talk")), channels.toSet())

        val chan = send("GET", "/channel/$cid", bearer(owner))
        // The creator is the only member.
        assertEquals(listOf(uid), chan.getJSONArray("users").toList())
        // Room ids are generated, so rid is dropped; two General rooms, of types 0 and 1, are
        // expected.
        assertEquals(setOf(mapOf("name" to "General", "type" to 0), mapOf("name" to "General", "type" to 1)),
                chan.getJSONArray("rooms").map { (it as JSONObject).toMap().filterKeys { k -> k != "rid" } }.toSet())
        val messages = chan.getJSONArray("messages")
        // A new channel must already hold a message with content and a uid.
        assertTrue(messages.length() > 0)
        assertTrue(messages.getJSONObject(0).getString("content").isNotBlank() && messages.getJSONObject(0).has("uid"))

        assertEquals(0, send("PUT", "/channel/$cid", bearer(owner), "name" to "Chat")["error"])
        assertInterop("Channel", "Update", "cid" to cid)
        // The blank name is ignored: the read below expects Chat kept and link changed to chat.
        send("PUT", "/channel/$cid", bearer(owner), "link" to "chat", "name" to " ")
        assertInterop("Channel", "Update", "cid" to cid)
        val changed = send("GET", "/channel/$cid", bearer(owner))
        assertEquals("Chat" to "chat", changed["name"] to changed["link"])

        assertEquals(0, send("DELETE", "/channel/$cid", bearer(owner))["error"])
        assertInterop("Channel", "Delete", "cid" to cid)
    }

    @Test
    fun `channel requests that are refused`() {
        val owner = register("jon")
        val cid = send("POST", "/channel", bearer(owner), "link" to "own", "name" to "Own").getInt("cid")
        assertInterop("Channel", "Create", "cid" to cid)
        val stranger = register("kim")
        // A stranger is listed only in Global, cid 1.
        assertEquals(listOf(1), send("GET", "/channel", bearer(stranger)).getJSONArray("channels").map { (it as JSONObject)["cid"] })
        // Another user's channel reads as not found for GET, PUT and DELETE alike.
        assertEquals("Channel not found", send("GET", "/channel/$cid", bearer(stranger))["message"])
        assertEquals("Channel not found", send("PUT", "/channel/$cid", bearer(stranger), "name" to "Taken")["message"])
        assertEquals("Channel not found", send("DELETE", "/channel/$cid", bearer(stranger))["message"])

        // A missing name is refused.
        assertEquals("Missing parameter", send("POST", "/channel", bearer(owner), "link" to "x")["message"])
        // A POST path with an id is refused.
        assertEquals("URL must not contain any parameter", send("POST", "/channel/3", bearer(owner), "link" to "x", "name" to "y")["message"])
        // Channel 1 can't be deleted.
        assertEquals("You can't delete the Global channel", send("DELETE", "/channel/1", bearer(owner))["message"])
    }
}
