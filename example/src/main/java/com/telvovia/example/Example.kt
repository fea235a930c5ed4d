/*
 * One short run of the wire layer's jobs, as the app would call them, against the stub server in
 * stubs/ (start it first, freshly: the first device finds no ledger there and makes the key).
 * Arguments: the stub server's URL and a work directory.
 */
package com.telvovia.example

import com.telvovia.domain.*
import com.telvovia.wire.*
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Base64
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Device details sent with the crash and problem reports below; the OS version is read from the
 * running JVM's os.version property.
 */
private val device = ProblemReport.Device("jvm", "1.0", System.getProperty("os.version"), "example")

fun main(args: Array<String>) {
    // Without a first argument, url is null and the next line stops with the usage message; the
    // work directory defaults to example-work under the current directory.
    val (url, dir) = args.getOrNull(0) to File(args.getOrElse(1) { "example-work" })
    requireNotNull(url) { "usage: Example STUB_URL WORK_DIR" }
    // The key comes first, as on a new account: the first device makes it, then uploads the ledger.
    val desktop = keyExchange(url)
    // Sign-in is handed the Desktop joiner from the key exchange, whose holder received the ledger
    // key there.
    signIn(url, desktop)
    // The ledger step writes into dir, and the crash step keeps its reports under dir/crash.
    ledger(url, dir)
    crash(url, dir)
    problemReport(url)
    restart(url)
}

/** The app's key store, in memory. */
private class MemoryKeyHolder : LedgerKeyHolder {
    /**
     * Null until loadOrCreateKey makes a key or adopt sets one.
     */
    var key: ByteArray? = null
    var pending: Pair<ByteArray, ByteArray>? = null
    override var stoppedWait: KeyWait? = null
    override fun loadKey() = key
    /**
     * Makes a random 32-byte key only on the first call and keeps it, so every later call returns
     * the same bytes.
     */
    override fun loadOrCreateKey() = key ?: Random.nextBytes(32).also { key = it }
    override fun adopt(key: ByteArray) { this.key = key }
    override fun forgetKey() { key = null }
    override fun loadPendingRequest() = pending
    /**
     * Stores the private key first and the public key second, the order loadPendingRequest hands
     * them back in.
     */
    override fun savePendingRequest(privatePkcs8: ByteArray, publicKey: ByteArray) { pending = privatePkcs8 to publicKey }
    override fun clearPendingRequest() { pending = null }
}

/**
 * Prints only the first 12 Base64 characters and an ellipsis, enough to compare keys across
 * devices; 32 bytes encode to 44 characters, so most of the key stays out of the output.
 */
private fun ByteArray.short() = Base64.getEncoder().encodeToString(this).take(12) + "…"

/**
 * A granted key prints in its short form; any other result prints through its own toString.
 */
private fun LedgerKeyJoiner.Result.show() = if (this is LedgerKeyJoiner.Result.Key) "key ${bytes.short()}" else toString()

/** Two devices share the key; a third is blocked. Returns the first device's joiner. */
private fun keyExchange(url: String): LedgerKeyJoiner {
    println("== key exchange")
    val client = LedgerKeyExchangeClient(url)
    val sync = HttpLedgerTransport(url)
    // Each joiner treats a 404 on the ledger download as no ledger existing yet, the case in which
    // a device makes the key itself.
    fun joiner(holder: LedgerKeyHolder, label: String) = LedgerKeyJoiner(holder, client, { sync.get(it).status == 404 }, label)
    val first = MemoryKeyHolder()
    val desktop = joiner(first, "Desktop")
    println("Desktop, no ledger yet: ${desktop.obtainKey("token-desktop").show()}")
    // A null ifMatch asks for a create only; the stub answers 412 when a ledger is already there.
    println("Desktop uploads the new ledger: ${sync.put("token-desktop", LedgerWireJson.encode(SyncedLedger()), null).status}")
    val laptop = joiner(MemoryKeyHolder(), "Laptop")
    // Laptop now finds a ledger, so its key has to come from Desktop, and this call runs before
    // any grant exists.
    println("Laptop: ${laptop.obtainKey("token-laptop").show()}")
    // single fails unless exactly one waiting request is labelled Laptop, and !! fails if the list
    // call returns null.
    val request = client.pendingKeyRequests("token-desktop")!!.single { it.label == "Laptop" }
    // Desktop grants with the key its holder already has; first.key is checked with !!.
    println("Desktop allows ${request.label}: ${desktop.allow("token-desktop", first.key!!, request)}")
    // The same call again, now after the grant.
    println("Laptop: ${laptop.obtainKey("token-laptop").show()}")
    val tablet = joiner(MemoryKeyHolder(), "Tablet")
    println("Tablet: ${tablet.obtainKey("token-tablet").show()}")
    // Blocking is the denial path; the next Tablet call shows what a denied request returns.
    println("Desktop blocks Tablet: ${desktop.block("token-desktop", client.pendingKeyRequests("token-desktop")!!.single { it.label == "Tablet" })}")
    println("Tablet: ${tablet.obtainKey("token-tablet").show()}")
    return desktop
}

/**
 * Sends a raw POST without a bearer token, as the sign-in steps need none, and returns the status
 * with the body. A non-200 reply is read from the error stream, and a missing stream gives an
 * empty body.
 */
private fun post(url: String, body: String): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write(body.toByteArray()) }
    val stream = if (connection.responseCode == 200) connection.inputStream else connection.errorStream
    return connection.responseCode to (stream?.use { String(it.readBytes()) } ?: "")
}

/** A new device signs in; the Desktop answers with the key sealed for it. */
private fun signIn(url: String, desktop: LedgerKeyJoiner) {
    println("== sign-in")
    // A one-time RSA pair: the public half goes to the server as Base64 X.509 bytes, and only the
    // private half can unwrap what is sealed for it.
    val keyPair = LedgerKeyExchange.newKeyPair()
    val publicKey = Base64.getEncoder().encodeToString(LedgerKeyExchange.publicKeyBytes(keyPair.public))
    // The HTTP status is dropped here, and !! fails if the body is not a started sign-in.
    val started = PendingSignIn.started(post("$url/api/signin/start", """{"label":"Phone"}""").second)!!
    println("Phone started signing in: $started")
    // Handing in the public key is what puts the attempt into the Desktop's sign-in request list;
    // the stub lists only attempts that carry a key.
    post("$url/api/signin/step", PendingSignIn.requestBody(started.id, "key", publicKey))
    val client = LedgerKeyExchangeClient(url)
    val request = client.signInRequests("token-desktop")!!.single { it.signInRef == started.id }
    println("Desktop sees ${request.label} and allows it: " +
        client.answerSignIn("token-desktop", started.id, true, desktop.sealKeyFor(request)))
    // The cast fails unless the poll already reports signed in, which holds here because Desktop
    // answered before the poll.
    val poll = post("$url/api/signin/step", PendingSignIn.requestBody(started.id, "poll"))
        .let { (status, body) -> PendingSignIn.poll(status, body) } as PendingSignIn.Poll.SignedIn
    // The signed-in body carries the key wrapped for the phone's public key, in Base64; the
    // printed prefix can be compared with the one Desktop holds.
    val wrapped = Json.parseToJsonElement(poll.body).jsonObject["wrappedKey"]!!.jsonPrimitive.content
    println("Phone is signed in, key ${LedgerKeyExchange.unwrap(Base64.getDecoder().decode(wrapped), keyPair.private).short()}")
}

/**
 * One record of each kind, all with the same moment and writer, so a round trip can be checked
 * with plain equality.
 */
private fun sampleLedger(): SyncedLedger {
    val now = Instant.parse("2026-12-16T09:30:00Z")
    val day = DayKey("2026-12-16")!!
    fun <T> entry(id: String, record: T) = listOf(LedgerEntry(id, now, "desktop", record))
    // The numbers agree with each other: 450 baseline minus 40 actual keeps 410, which the
    // allocation puts towards g1 and g1 shows as allocated. The plan checks in one day (86,400,000
    // ms) after now and expires seven days after. The gym rule goes from 4000 to 2500 and keeps
    // 1500 a month for 12 months.
    return SyncedLedger(
        decisions = entry("d1", Decision.restore(
            id = "d1", occurredAt = now, dayKey = day, weekKey = WeekKey(2026, 51, 2), monthKey = MonthKey("2026-12")!!,
            kind = DecisionKind.ONE_OFF, label = "Made coffee at home", categoryKey = "coffee", baselineCents = Money(450),
            actualCents = Money(40), diffCents = Money(410), baselineSource = BaselineSource.MANUAL,
            actualSource = ActualSource.MANUAL, confidence = Confidence.HIGH, note = null,
            options = listOf(DecisionOption(DecisionOptionRole.BASELINE, "Latte", Money(450))), recurringRuleId = null, deletedAt = null,
        )),
        goals = entry("g1", Goal.create("g1", "Bike", Money(90_000), Money(410), "goal-photo/g1", null,
            GoalStatus.ACTIVE, GoalPhotoTextColor.LIGHT, WeeklyPlan(Money(100), WeeklyPlan.Order.INCREASING, now))),
        allocations = entry("a1", Allocation.create("a1", "d1", "g1", Money(410), AllocationMode.VIRTUAL, null)),
        plans = entry("p1", Plan("p1", "Concert", Money(6000), now.toEpochMilli() + 86_400_000,
            now.toEpochMilli() + 7 * 86_400_000, null, null, PlanKind.SPEND)),
        recurringRules = entry("r1", RecurringRule.create("r1", "Gym", "fitness", Money(4000), Money(2500),
            RecurringPeriodUnit.MONTH, day, 12, RecurringRuleStatus.ACTIVE, null)),
    )
}

/** The ledger through the sync server, one goal photo, and the ledger on disk. */
private fun ledger(url: String, dir: File) {
    println("== ledger")
    val ledger = sampleLedger()
    val bytes = LedgerWireJson.encode(ledger)
    val transport = HttpLedgerTransport(url)
    // The current download's etag goes in as ifMatch, so this replaces the ledger made during the
    // key exchange; a null etag from a missing ledger would ask for a create instead.
    val put = transport.put("token-desktop", bytes, transport.get("token-desktop").etag)
    println("put ${bytes.size} bytes: ${put.status}, etag ${put.etag}")
    val got = transport.get("token-laptop")
    println("got: ${got.status}, etag ${got.etag}, decodes to the same ledger: ${LedgerWireJson.decode(got.bytes) == ledger}")
    // This put moves the version on, so the etag Desktop got from its earlier put is now stale and
    // the next put is refused.
    println("put with the current etag: ${transport.put("token-laptop", bytes, got.etag).status}")
    println("put with the stale etag: ${transport.put("token-desktop", bytes, put.etag).status}")
    val ref = ledger.goals.single().record.photoRef!!
    // The stub keeps a photo once under its ref; head only checks that it exists, and get reads it
    // back from another device.
    println("photo put: ${transport.put("token-desktop", ref, byteArrayOf(1, 2, 3))}, head: ${transport.head("token-laptop", ref)}, " +
        "get: ${transport.get("token-laptop", ref).bytes.size} bytes")
    val store = LedgerFileStore(dir.apply { mkdirs() })
    store.save(ledger)
    println("saved to ${File(dir, "ledger.json")} and loaded back the same: ${store.load() == ledger}")
}

/** A real uncaught crash, kept, then sent only once the person allows it. */
private fun crash(url: String, dir: File) {
    println("== crash")
    val reports = CrashReports(File(dir, "crash"))
    reports.alwaysSend = false
    // install runs before the thread throws, so the crash raised on that thread can be kept.
    reports.install()
    // Sets the screen three times in a row, leaving goal-view as the last screen when the crash
    // happens.
    for (screen in listOf("diffs", "goals", "goal-view")) CrashContext.screen = screen
    // join waits for the thread to end, so the pending check below comes after the crash.
    Thread { throw IllegalStateException("goal \"g-1042\" failed after 3 tries") }.apply { start(); join() }
    println("pending crash: ${reports.pending()}")
    // With always-send off, this call leaves the crash pending; the same call after switching it
    // on is expected to send it.
    reports.sendSilentlyIfAllowed(device, "$url/api/report")
    println("always-send off: still pending: ${reports.pending() != null}")
    reports.alwaysSend = true
    reports.sendSilentlyIfAllowed(device, "$url/api/report")
    println("always-send on: still pending: ${reports.pending() != null}")
}

/**
 * Scales the image to fit within maxEdge and encodes it as JPEG at the report's quality, as the
 * encoder that fitScreenshot calls.
 */
private fun jpeg(image: BufferedImage, maxEdge: Int): ByteArray? {
    val (width, height) = ProblemReport.scaledSize(image.width, image.height, maxEdge)
    val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    scaled.createGraphics().apply { drawImage(image, 0, 0, width, height, null) }.dispose()
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    val param = writer.defaultWriteParam.apply {
        compressionMode = ImageWriteParam.MODE_EXPLICIT
        // The quality is a percentage, divided by 100 into the 0 to 1 range the writer takes.
        compressionQuality = ProblemReport.JPEG_QUALITY / 100f
    }
    val out = ByteArrayOutputStream()
    // Closing the image stream through use makes sure the bytes are in out before toByteArray
    // reads them.
    ImageIO.createImageOutputStream(out).use { writer.output = it; writer.write(null, IIOImage(scaled, null, null), param) }
    writer.dispose()
    return out.toByteArray()
}

/** A report with a screenshot drawn in memory, then a feature request with a blank note. */
private fun problemReport(url: String) {
    println("== problem report")
    val screen = BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB)
    screen.createGraphics().apply {
        color = Color(30, 120, 90)
        fillRect(0, 0, screen.width, screen.height)
        color = Color.WHITE
        fillRoundRect(200, 300, 2000, 400, 80, 80)
    }.dispose()
    // shot can be null, and listOfNotNull below then sends the report with no screenshot.
    val shot = ProblemReport.fitScreenshot { jpeg(screen, it) }
    println("screenshot: ${shot?.size} bytes at ${ProblemReport.scaledSize(screen.width, screen.height, ProblemReport.MAX_EDGE)}")
    val report = ProblemReport(
        kind = ProblemReport.Kind.REPORT, device = device, note = "The goal photo looks stretched.",
        replyEmail = "saver@example.com", screenshots = listOfNotNull(shot),
        diagnostics = ProblemReport.Diagnostics(distribution = "example", runtime = "Java ${System.getProperty("java.version")}",
            screen = "goal-view", uptimeSeconds = CrashContext.uptimeSeconds()),
    )
    println("report sent: ${ProblemReport.send(report, "$url/api/report")}")
    // The feature request carries a note of two spaces only, to show how a note without text is
    // sent.
    println("feature request sent: ${ProblemReport.send(ProblemReport(ProblemReport.Kind.FEATURE, device, note = "  "), "$url/api/report")}")
}

/** Starting over: the code is mailed, and a wrong one is refused. */
private fun restart(url: String) {
    println("== restart")
    val client = LedgerKeyExchangeClient(url)
    // The stub prints the code instead of mailing it; sentTo is null if the call gives no answer.
    println("code sent to: ${client.restartSyncSend("token-desktop")?.sentTo}")
    // The stub's codes run from 100000 to 999999, so 000000 never matches and the reply carries
    // its error text, leaving the ledger in place.
    println("wrong code: ${client.restartSyncConfirm("token-desktop", "000000")?.error}")
}
