package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppHost
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The app's counterparts that can't be had here, played on the relay stand-in: the Loft on this
 * relay (the relay's own cell), a Raspberry-Pi Loft started with the app's setup file, and a device
 * being linked (its keys and link-token redemption are built by the test that plays it).
 */
object OtherClients {
    /** One call to the relay as those clients make it (they hold no account token). */
    fun relay(method: String, path: String, body: JSONObject): Pair<Int, JSONObject?> {
        val conn = URL(System.getProperty("midnight.relay.origin") + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.doOutput = method != "GET"
        conn.setRequestProperty("Content-Type", "application/json")
        if (conn.doOutput) conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText()
        return code to text?.takeIf { it.isNotBlank() }?.let(::JSONObject)
    }

    /** The pairing secret this relay's Loft shows in its code (the relay prints it, with its port, at start). */
    fun loftSecret(): String {
        val port = System.getProperty("midnight.relay.origin").substringAfterLast(':')
        // Both test JVMs' relays append to this log, so a line may run into the other relay's line.
        return Regex("pairing secret (\\S+) on port $port(?!\\d)")
            .findAll(File(AppHost.root, "build/app/target/stubs-relay.log").readText()).last().groupValues[1]
    }

    /** The Loft links itself to whoever got [code] in the app: the operator typed it into the Loft. */
    fun loftRedeems(code: String): Int =
        relay("POST", "/v1/cell/operator-code", JSONObject().put("cell", "local-cell").put("secret", loftSecret()).put("code", code)).first

    /** A Raspberry Pi started with the app's setup file [file]: it redeems the setup code and joins; its node id and token. */
    fun piStarts(file: String): Pair<String, String> {
        val code = file.lines().first { it.startsWith("setup_code = ") }.substringAfter("= ").trim()
        val (status, answer) = relay("POST", "/v1/cell/setup-code", JSONObject().put("code", code).put("model", "pi4").put("version", "1.4.2"))
        check(status == 200) { "setup code refused: $status $answer" }
        return answer!!.getString("cell") to answer.getString("token")
    }

    /** The Pi reports that it is [online] (or shutting down). */
    fun piState(node: Pair<String, String>, online: Boolean) =
        check(relay("PUT", "/v1/cell/nodes/${node.first}/state", JSONObject().put("token", node.second).put("online", online)).first == 200)
}
