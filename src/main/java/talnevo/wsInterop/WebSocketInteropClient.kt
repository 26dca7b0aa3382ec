package talnevo.wsInterop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import org.json.JSONObject
import talnevo.utils.json

/**
 * A connection to the interop (realtime WebSocket) server, whose address
 * is the system property "interop.url" (default ws://localhost:8887)
 */
class WebSocketInteropClient private constructor(private val socket: WebSocket) {

    companion object {
        /**
         * One HttpClient shared by every connection.
         */
        private val client = HttpClient.newHttpClient()

        fun create(): WebSocketInteropClient {
            // Read on each create, so the property only has to be set before the first connection.
            val uri = URI.create(System.getProperty("interop.url", "ws://localhost:8887"))
            // Blocks until the handshake ends; the empty listener ignores all the server sends.
            return WebSocketInteropClient(client.newWebSocketBuilder().buildAsync(uri, object : WebSocket.Listener {}).join())
        }
    }

    fun sendJSON(json: JSONObject): WebSocketInteropClient {
        // Waits for the send, so messages go out in call order, each as one whole frame.
        socket.sendText(json.toString(), true).join()
        return this
    }

    fun close() {
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }
}

/**
 * An interop message about the object whose id is in data, as UserController.doPost writes them
 */
fun interopMessage(controller: String, action: String, data: JSONObject.() -> Unit) = json {
    // interopMessage("User", "Delete") { put("uid", 5) } gives
    // {"Controller":"User","Action":"Delete","data":{"uid":5}}.
    put("Controller", controller)
    put("Action", action)
    put("data", json(data))
}
