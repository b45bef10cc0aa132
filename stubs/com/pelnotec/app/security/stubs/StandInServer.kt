/*
 * STAND-IN: not the app's real server (which can't be had here) and never part of the app.
 * A small in-memory replacement of its API (see ../shared/DESIGN.md, "Server contract") and of
 * the public-IP service, on 127.0.0.1, for the tests and the start command. It reads requests as
 * the app writes them and checks them with the app's own AESUtil, MD5Util and SecurityHelper.
 */
package com.pelnotec.app.security.stubs

import com.google.gson.Gson
import com.pelnotec.app.security.UserGameMapping
import com.pelnotec.app.security.security.AESUtil
import com.pelnotec.app.security.security.MD5Util
import com.pelnotec.app.security.security.SecurityHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

object StandInServer {
    /** The key that requests made before sign-in are signed with (as BindGameActivity has it). */
    const val SHARED_KEY = "YOUR_SECURITY_CODE"

    class User(
        val appUserId: String,
        val mobilePhone: String,
        val securityCode: String,
        val equipmentId: String,
        val createTime: String,
        @Volatile var isCertification: Int = 0
    )

    private class GameAccount(val platform: String, val account: String, val password: String, val phone: String)

    private class Answer(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

    private val gson = Gson()
    private val random = SecureRandom()
    private val lock = Any()
    private val users = LinkedHashMap<String, User>()          // by phone
    private val tokens = HashMap<String, String>()             // token -> phone
    private val smsCodes = HashMap<String, String>()           // phone -> last code
    private val bindings = ArrayList<UserGameMapping>()
    private var nextUserId = 10001
    private var nextMappingId = 1
    private var server: HttpServer? = null
    private var baseUrl: String? = null

    private val gameAccounts: List<GameAccount> by lazy {
        val text = StandInServer::class.java.getResourceAsStream("/game_accounts.txt")
            ?.bufferedReader(Charsets.UTF_8)?.readText()
            ?: error("game_accounts.txt is not on the class path")
        text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(Regex("\\s+")).let { p -> GameAccount(p[0], p[1], p[2], p[3]) } }
    }

    /** Starts the server once (later calls return the same address): `http://127.0.0.1:PORT`. */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        http.createContext("/") { exchange ->
            try { respond(exchange) } finally { exchange.close() }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}".also { baseUrl = it }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        baseUrl = null
    }

    fun lastSmsCode(mobilePhone: String): String? = synchronized(lock) { smsCodes[mobilePhone] }

    fun bindings(appUserId: String): List<UserGameMapping> = synchronized(lock) { bindings.filter { it.appUserId == appUserId } }

    fun userByPhone(phone: String): User? = synchronized(lock) { users[phone] }

    private fun respond(exchange: HttpExchange) {
        val answer = try {
            handle(exchange)
        } catch (e: Exception) {
            e.printStackTrace()
            Answer(500, json(500, "服务器内部错误: ${e.message}"))
        }
        val bytes = answer.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun handle(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod.uppercase()
        // The public-IP service: the caller's address as plain text.
        if (path == "/") {
            if (method != "GET") return Answer(405, "", "text/plain")
            // Answers with the address of the connection's peer, which on this loopback-only
            // server is always a local address, unlike a public-IP service, which reports the
            // caller's address as seen from the internet.
            return Answer(200, exchange.remoteAddress.address.hostAddress, "text/plain; charset=utf-8")
        }
        val wanted = if (path == "/api/time/difference") "GET" else "POST"
        if (path !in ROUTES) return Answer(404, json(404, "接口不存在"))
        if (method != wanted) return Answer(405, json(405, "请求方法不支持"))

        synchronized(lock) {
            val user = exchange.requestHeaders.getFirst("token")?.let { tokens[it] }?.let { users[it] }
            if (user == null && path in NEEDS_USER) return Answer(401, json(401, "未登录或登录已失效"))
            val params = readParams(exchange, user) ?: return ok(400, "签名验证失败")
            return ok(route(path, params, user))
        }
    }

    /**
     * The request's parameters. With `code` and `sign` (form, query, or headers as the JSON path and
     * ApiSecurityInterceptor send them) the sign is verified and `code` decrypted with the user's
     * securityCode or, before sign-in, the shared key; null when no key verifies. Without them the
     * plain form or query is read as it is.
     */
    private fun readParams(exchange: HttpExchange, user: User?): Map<String, String>? {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val isForm = exchange.requestHeaders.getFirst("Content-Type")?.contains("x-www-form-urlencoded") == true
        val plain = decodeForm(exchange.requestURI.rawQuery) + (if (isForm) decodeForm(body) else emptyMap())
        val code = plain["code"] ?: exchange.requestHeaders.getFirst("code")
        val sign = plain["sign"] ?: exchange.requestHeaders.getFirst("sign")
        if (code == null && sign == null) return plain
        if (code == null) return null
        val key = listOfNotNull(user?.securityCode, SHARED_KEY)
            .firstOrNull { MD5Util.verify(mapOf("code" to code), it, sign) } ?: return null
        return try {
            SecurityHelper.parseQueryString(AESUtil.decrypt(code, key))
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun decodeForm(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split("&").filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    /** Business result: code 200 with data, or a 4xx code with a message. */
    private class Result(val code: Int, val message: String, val data: Any? = null)

    private fun route(path: String, p: Map<String, String>, user: User?): Result = when (path) {
        "/api/sms/code" -> sendSms(p["mobilePhone"])
        "/api/sms/bdcode" ->
            if (p["captchaVerifyParam"].isNullOrEmpty()) Result(400, "请先完成滑块验证") else sendSms(p["mobilePhone"])
        "/api/appUser/login" -> login(p["mobilePhone"], p["verificationCode"])
        "/api/appUser/info" ->
            if (p["appUserId"] != user!!.appUserId) Result(403, "用户不匹配") else Result(200, "成功", userJson(user, null))
        "/api/appUser/cancel" -> when {
            p["appUserId"] != user!!.appUserId -> Result(403, "用户不匹配")
            !codeMatches(user.mobilePhone, p["verificationCode"]) -> Result(400, "验证码错误")
            else -> {
                users.remove(user.mobilePhone)
                bindings.removeAll { it.appUserId == user.appUserId }
                tokens.values.removeAll { it == user.mobilePhone }
                Result(200, "账号已注销")
            }
        }
        "/api/userGameMapping/byAppUser" ->
            if (p["appUserId"] != user!!.appUserId) Result(403, "用户不匹配")
            else Result(200, "成功", bindings.filter { it.appUserId == user.appUserId })
        "/api/userGameMapping/verification" ->
            if (gameAccounts.any { it.platform == p["platform"] && it.account == p["gameAccount"] && it.phone == p["reservedPhone"] })
                Result(200, "验证成功")
            else Result(400, "游戏账号与预留手机号不匹配")
        "/api/userGameMapping/bind" -> bind(p, user!!)
        "/api/userGameMapping/unbind" -> {
            val b = bindings.firstOrNull {
                it.appUserId == user!!.appUserId && it.platform == p["platform"] && it.gameAccount == p["gameAccount"]
            }
            when {
                p["appUserId"] != user!!.appUserId -> Result(403, "用户不匹配")
                b == null -> Result(404, "未找到该绑定")
                !codeMatches(user.mobilePhone, p["verificationCode"]) && !codeMatches(b.mobilePhone, p["verificationCode"]) ->
                    Result(400, "验证码错误")
                else -> { bindings.remove(b); Result(200, "解绑成功") }
            }
        }
        "/api/realNameAuth/authenticate" -> when {
            p["app_user_id"] != user!!.appUserId -> Result(403, "用户不匹配")
            p["name"].isNullOrBlank() -> Result(400, "请输入姓名")
            !validIdCard(p["idCode"]) -> Result(400, "身份证号码校验失败")
            else -> { user.isCertification = 1; Result(200, "实名认证成功") }
        }
        "/api/time/difference" -> {
            val ts = p["timestamp"]?.toLongOrNull()
            if (ts == null) Result(400, "缺少时间戳")
            else Result(200, "成功", mapOf("differenceMs" to ts - System.currentTimeMillis()))
        }
        else -> Result(404, "接口不存在")
    }

    private fun sendSms(phone: String?): Result {
        if (phone == null || !phone.matches(Regex("^\\d{11}$"))) return Result(400, "手机号格式不正确")
        val code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        smsCodes[phone] = code
        // No text message is sent to the phone in this stub: the code is only printed to standard
        // output and kept in smsCodes, where lastSmsCode hands it to the tests.
        println("[stand-in server] SMS to $phone: $code")
        return Result(200, "验证码已发送")
    }

    private fun codeMatches(phone: String?, code: String?) = code != null && phone != null && smsCodes[phone] == code

    private fun login(phone: String?, code: String?): Result {
        if (phone == null || !codeMatches(phone, code)) return Result(400, "验证码错误")
        val user = users.getOrPut(phone) {
            User((nextUserId++).toString(), phone, hex(16), hex(8), now())
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = phone
        return Result(200, "登录成功", userJson(user, token))
    }

    private fun bind(p: Map<String, String>, user: User): Result {
        val platform = p["platform"]
        val account = p["gameAccount"]
        val phone = p["reservedPhone"]
        return when {
            p["app_user_id"] != user.appUserId -> Result(403, "用户不匹配")
            gameAccounts.none { it.platform == platform && it.account == account && it.password == p["gamePassword"] && it.phone == phone } ->
                Result(400, "游戏账号、密码或预留手机号错误")
            !codeMatches(phone, p["verificationCode"]) -> Result(400, "验证码错误")
            bindings.any { it.platform == platform && it.gameAccount == account } -> Result(400, "该游戏账号已被绑定")
            else -> {
                bindings += UserGameMapping(user.appUserId, (nextMappingId++).toString(), account!!, now(), 1, phone!!, platform!!)
                Result(200, "绑定成功")
            }
        }
    }

    private fun userJson(u: User, token: String?) = mapOf(
        "appUserId" to u.appUserId, "mobilePhone" to u.mobilePhone,
        "securityCode" to u.securityCode.takeIf { token != null }, // the secret only in the sign-in answer
        "equipmentId" to u.equipmentId, "token" to token, "isCertification" to u.isCertification,
        "createTime" to u.createTime
    )

    /** GB 11643: 17 digits and a check character from the weighted sum mod 11. */
    private fun validIdCard(id: String?): Boolean {
        if (id == null || !id.matches(Regex("^\\d{17}[\\dXx]$"))) return false
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = (0 until 17).sumOf { (id[it] - '0') * weights[it] }
        return "10X98765432"[sum % 11] == id[17].uppercaseChar()
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())

    private fun ok(result: Result) = Answer(200, json(result.code, result.message, result.data))

    private fun ok(code: Int, message: String) = ok(Result(code, message))

    private fun json(code: Int, message: String, data: Any? = null) =
        gson.toJson(mapOf("code" to code, "message" to message, "data" to data))

    private val ROUTES = setOf(
        "/api/sms/code", "/api/sms/bdcode", "/api/appUser/login", "/api/appUser/info", "/api/appUser/cancel",
        "/api/userGameMapping/byAppUser", "/api/userGameMapping/verification", "/api/userGameMapping/bind",
        "/api/userGameMapping/unbind", "/api/realNameAuth/authenticate", "/api/time/difference"
    )
    private val NEEDS_USER = ROUTES - setOf("/api/sms/code", "/api/sms/bdcode", "/api/appUser/login")
}
