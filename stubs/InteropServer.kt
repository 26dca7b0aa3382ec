// Stand-in for the interop server, the realtime WebSocket server that is another program and can't be had here.
// It accepts the service's WebSocket connections and prints every text message that it receives, one a line.
// Start: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=InteropServerKt [-Dexec.args=PORT]

import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

open class InteropServer(port: Int) : WebSocketServer(InetSocketAddress("localhost", port)) {
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

    override fun onMessage(conn: WebSocket, message: String) = println(message)

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onStart() = println("Interop stand-in listening on $address")
}

fun main(args: Array<String>) = InteropServer(args.firstOrNull()?.toInt() ?: 8887).run()
