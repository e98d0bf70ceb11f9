/*
 * One class implements many unrelated callback interfaces and routes every callback to the single
 * `target` object, cast to whatever type that callback expects. The constructor used decides what
 * `target` is: a lock, a map, a StringBuilder, a WebView listener peer, a receiver or a remote
 * callback. As a result, each instance only supports the methods whose cast matches its target,
 * and any other method fails with ClassCastException. The callbacks include WebView message
 * parsing into a method and data pair, profile-install result reporting, space insertion while
 * text is gathered from a node tree, JSON body logging, and a lock-guarded order flow that checks
 * for cancellation between its stages.
 */
package app.profile

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import android.text.TextUtils
import android.util.Base64
import android.util.JsonWriter
import android.util.Log
import android.webkit.WebView

import androidx.profileinstaller.ProfileInstallReceiver

import app.factory.x_2

import com.jalrorio.mobile.model.OperationResult
import com.google.android.gms.internal.ads.am
import com.google.android.gms.internal.ads.bn
import com.google.android.gms.internal.ads.bp0
import com.google.android.gms.internal.ads.dy
import com.google.android.gms.internal.ads.ev0
import com.google.android.gms.internal.ads.ey0
import com.google.android.gms.internal.ads.f10
import com.google.android.gms.internal.ads.h80
import com.google.android.gms.internal.ads.iw0
import com.google.android.gms.internal.ads.j00
import com.google.android.gms.internal.ads.nb
import com.google.android.gms.internal.ads.ob
import com.google.android.gms.internal.ads.q90
import com.google.android.gms.internal.ads.sb1
import com.google.android.gms.internal.ads.sn1
import com.google.android.gms.internal.ads.su
import com.google.android.gms.internal.ads.u31
import com.google.android.gms.internal.ads.v91
import com.google.android.gms.internal.ads.wl
import com.google.android.gms.internal.ads.xh
import com.google.android.gms.internal.ads.y0_2

import e6.a0_2
import e6.s_2

import f6.e0_2

import g6.u_2

import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import java.util.function.BooleanSupplier

import kotlin.coroutines.coroutineContext

import app.order.recovery.AutoPreparationTask
import app.order.recovery.SessionMatchCondition

import app.market.QuoteTask

import o2.r_2

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.json.JSONException
import org.json.JSONObject

class MultiCallbackAdapter : WebMessageListenerBoundaryInterface, v91, u_2, i0.d, s1.c_2,
    iw0, l3.f, e4.a_2, f10, nb, t2.e_2 {

    /**
     * Shared by every method and reassignable from outside, since it is a public JVM field; each
     * method casts it at call time, so a wrong type is only detected when that method runs.
     */
    @JvmField
    var target: Any? = null

    /**
     * Only obj2 is kept as the target.
     */
    constructor(obj1: Any?, obj2: Any?) {
        target = obj2
    }

    constructor(obj: Any?) {
        target = obj
    }

    /**
     * Leaves target null, which only the nullable-cast methods J, N, j0, accept and isReady
     * tolerate until target is assigned.
     */
    constructor()

    /**
     * Code 14 gives the ReentrantLock that runOrderFlow needs, 25 a ConcurrentHashMap, and any
     * other value a synchronized map wrapping k.e_2 built with 0.
     */
    constructor(int: Int) {
        when (int) {
            14 -> target = ReentrantLock()
            25 -> {
                target = ConcurrentHashMap<Any?, Any?>()
                AtomicInteger(0)
            }

            else -> target = Collections.synchronizedMap(k.e_2<Any?, Any?>(0))
        }
    }

    /**
     * Posts an sb1 made from the error message and 7 to the q90 delegate while holding the
     * delegate's monitor, so it is serialized with u_3, which locks the same object.
     */
    override fun A(error: Throwable) {
        val delegate: sn1 = target as q90
        val message = error.message
        synchronized(delegate) {
            delegate.N1(sb1(message, 7))
        }
    }

    /**
     * Forwards to the p2.g_2 callback only when one is set; a RemoteException is logged and
     * swallowed, so the caller never sees it.
     */
    override fun J(bundle: Bundle?) {
        val callback = target as p2.g_2?
        if (callback != null) {
            try {
                callback.J(bundle)
            } catch (e: RemoteException) {
                t2.i_2.d("RemoteException in onError", e)
            }
        }
    }

    /**
     * Same null check and RemoteException handling as J, with its own log text.
     */
    override fun N(bundle: Bundle?) {
        val callback = target as p2.g_2?
        if (callback != null) {
            try {
                callback.N(bundle)
            } catch (e: RemoteException) {
                t2.i_2.d("RemoteException in onShown", e)
            }
        }
    }

    /**
     * For an e6.l_2 node, may add one space to the buffer; any other node type leaves the buffer
     * unchanged.
     */
    override fun a(node: s_2, depth: Int) {
        val sb = target as StringBuilder
        if (node is e6.l_2) {
            val tag: e0_2 = node.k
            val next: s_2? = node.r()
            // When the tag fails c(1024) and has bit 4 of k clear, a space is possible only if
            // some child is an e6.l_2 whose S() is true; running off the end of the children
            // returns early.
            if (!tag.c(1024) && (tag.k and 4) == 0) {
                var i = 0
                while (true) {
                    if (i >= node.l.size) {
                        return
                    }
                    val child = node.h(i)
                    if (child is e6.l_2 && child.S()) {
                        break
                    }
                    i++
                }
            }
            // The node from r() must be an a0_2, or an e6.l_2 whose tag has bit 4 of k clear; a
            // null or any other node ends the call, and otherwise the space is added only when
            // a0_2.L(sb) is false.
            if (next !is a0_2) {
                if (next !is e6.l_2) {
                    return
                }
                if ((next.k.k and 4) != 0) {
                    return
                }
            }
            if (!a0_2.L(sb)) {
                sb.append(' ')
            }
        }
    }

    /**
     * Sends the optional m3.m_2 data as transaction code 1 with flag 1, the one-way flag: first
     * the interface token, then 0 for null or 1 followed by the parceled data.
     */
    override fun accept(client: Any?, completion: Any?) {
        val apiClient: m3.e_2 = client as o3.c_2
        val source = completion as c4.f
        val binder: xh = apiClient.t() as o3.a_2
        val data = target as m3.m_2?
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(binder.j)
        w3.a_2.a
        if (data == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            data.writeToParcel(parcel, 0)
        }
        try {
            binder.i.transact(1, parcel, null, 1)
        } finally {
            // Recycled in finally, so the pooled parcel is returned even when transact throws.
            parcel.recycle()
        }
        // Reached only if transact did not throw; the c4.f completion is then resolved with null.
        source.a.e(null)
    }

    override fun b(ob: ob) {
        (target as dy).b(ob)
    }

    /**
     * Writes a params object into an already open JsonWriter, using Base64 with flag 0 (DEFAULT):
     * for example, a 12000-byte body yields only bodydigest and bodylength, while a 500-byte body
     * yields body and bodylength.
     */
    @Throws(IOException::class)
    override fun c(writer: JsonWriter) {
        t2.f.b
        writer.name("params").beginObject()
        val body = target as ByteArray
        val length = body.size
        val encoded = Base64.encodeToString(body, 0)
        // The threshold applies to the raw byte count, not the encoded length; a 9999-byte body
        // still embeds 13332 Base64 characters plus line breaks.
        if (length < 10000) {
            writer.name("body").value(encoded)
        } else {
            // Large bodies are only recorded by their digest
            val digest = t2.d.d(encoded, "MD5")
            // A null digest leaves the body out entirely, so only bodylength is written.
            if (digest != null) {
                writer.name("bodydigest").value(digest)
            }
        }
        // Written in both branches, so the size is present even when the body itself is replaced
        // by its digest.
        writer.name("bodylength").value(length.toLong())
        writer.endObject()
    }

    override fun d(listener: s1.d) {
        (target as l1.b_2).d(c.b_2(14, this, listener))
    }

    /**
     * startMillis must come from System.currentTimeMillis; for example, a start 250 ms ago passes
     * 250 along with code to o.b.
     */
    override fun e(startMillis: Long, code: Int) {
        val elapsed = System.currentTimeMillis() - startMillis
        (target as n2.e_2).o.b(elapsed, code)
    }

    /**
     * For an a0_2, appends its text through e6.l_2.K; for an e6.l_2, a space is considered only
     * when the buffer is already non-empty.
     */
    override fun f(node: s_2, depth: Int) {
        val sb = target as StringBuilder
        if (node is a0_2) {
            e6.l_2.K(sb, node)
            return
        }
        if (node is e6.l_2) {
            if (sb.length > 0) {
                if (!node.S() && !node.p("br")) {
                    // When the node has neither S() nor p("br") true, its tag must pass c(1024)
                    // and the node must have at least one child, or nothing is appended.
                    if (!node.k.c(1024) || node.l.size <= 0) {
                        return
                    }
                    // Walks the element's subtree looking for any non-blank text node
                    val found = AtomicBoolean(false)
                    // level counts descents below node, so climbing never goes above it; action 5
                    // marks a text node for which d6.k_2.f returns false on its I() text, and it
                    // ends the walk.
                    var current: s_2? = node
                    var level = 0
                    while (current != null) {
                        var result = 1
                        var action: Int
                        if (current is a0_2 && !d6.k_2.f(current.I())) {
                            found.set(true)
                            action = 5
                        } else {
                            action = 1
                        }
                        if (action == 5) {
                            break
                        }
                        // Descends to the first child h(0) whenever i() reports children.
                        if (action == 1 && current.i() > 0) {
                            current = current.h(0)
                            level++
                            continue
                        }
                        // When there is no r() successor, climbs through the h field and
                        // decrements level until a successor exists or level is back to 0.
                        while (current!!.r() == null && level > 0) {
                            if (action == 1 || action == 2) {
                                action = 1
                            }
                            val parent = current.h
                            level--
                            if (action == 4) {
                                current.B()
                            }
                            action = 1
                            current = parent
                        }
                        if (action != 1 && action != 2) {
                            result = action
                        }
                        // Stops once the walk is back at the starting node, so siblings of node
                        // itself are never visited.
                        if (current === node) {
                            break
                        }
                        val sibling = current.r()
                        if (result == 4) {
                            current.B()
                        }
                        current = sibling
                    }
                    // Only non-blank text somewhere under the element earns a separator; a subtree
                    // of only whitespace leaves the buffer unchanged.
                    if (!found.get()) {
                        return
                    }
                }
                if (!a0_2.L(sb)) {
                    sb.append(' ')
                }
            }
        }
    }

    override fun g() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Tells the WebView side that this listener accepts both string and array-buffer payloads.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf(
            "WEB_MESSAGE_LISTENER",
            "WEB_MESSAGE_ARRAY_BUFFER"
        )
    }

    /**
     * Stores the code as the ProfileInstallReceiver's result; codes 6, 7 and 8 log at error level
     * with obj cast to Throwable, so obj must be a Throwable or null, and code 9 or any unlisted
     * code logs an empty message.
     */
    override fun h(i: Int, obj: Any?) {
        val str = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, obj as Throwable?)
        } else {
            Log.d("ProfileInstaller", str)
        }

        (target as ProfileInstallReceiver).setResultCode(i)
    }

    override fun j() {
        (target as l1.b_2).d(c.i_2(5, this))
    }

    override fun j0(bundle: Bundle?) {
        val callback = target as p2.g_2?
        if (callback != null) {
            try {
                callback.j0(bundle)
            } catch (e: RemoteException) {
                t2.i_2.d("RemoteException in onDismissed", e)
            }
        }
    }

    /**
     * Ignores all four arguments and only calls C0 on the k view of the r2.d target when that view
     * is set.
     */
    override fun k(s: String?, i: Int, s2: String?, z: Boolean) {
        val view: j00? = (target as r2.d).k
        if (view != null) {
            view.C0()
        }
    }

    /**
     * Same elapsed-time computation as e, passed to o.e with code, two nulls and s.
     */
    override fun l(s: String?, startMillis: Long, code: Int) {
        val elapsed = System.currentTimeMillis() - startMillis
        (target as n2.e_2).o.e(code, elapsed, null, null, s)
    }

    /**
     * Wraps the collector with the caller's coroutine context in l5.e_2; n() runs in finally, even
     * when f throws or the coroutine is cancelled.
     */
    suspend fun executeSuspending(collector: k5.b_2) {
        val safeCollector = l5.e_2(collector, coroutineContext)
        try {
            (target as u.l_2).f(safeCollector)
        } finally {
            safeCollector.n()
        }
    }

    /**
     * Returns false for a null target, while a non-null target that is not a CompletableFuture
     * throws ClassCastException; the check holds this instance's monitor.
     */
    @Synchronized
    fun isReady(): Boolean {
        return (target as CompletableFuture<*>?) != null
    }

    override fun onPostMessage(
        webView: WebView?, message: InvocationHandler, sourceOrigin: Uri?, isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        // Each boundary InvocationHandler is turned into a typed proxy through q5.b_2.d before any
        // method is called on it.
        val messageBoundaryInterface =
            q5.b_2.d(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val ports = messageBoundaryInterface.getPorts()
        val portArray = arrayOfNulls<f>(ports.size)
        for (i in ports.indices) {
            val port = ports[i]
            // Each incoming port becomes an f built with 1, which holds the port proxy in its
            // field i.
            val portImpl = f(1)
            portImpl.i = q5.b_2.d(
                WebMessagePortBoundaryInterface::class.java,
                port
            ) as WebMessagePortBoundaryInterface
            portArray[i] = portImpl
        }
        val webMessage: s1.n_2?
        if (l_2.a.b()) {
            val payloadBoundaryInterface =
                q5.b_2.d(
                    WebMessagePayloadBoundaryInterface::class.java,
                    messageBoundaryInterface.getMessagePayload()
                ) as WebMessagePayloadBoundaryInterface
            val type = payloadBoundaryInterface.getType()
            if (type != 0) {
                if (type != 1) {
                    webMessage = null
                } else {
                    webMessage = s1.n_2(payloadBoundaryInterface.getAsArrayBuffer())
                }
            } else {
                webMessage = s1.n_2(payloadBoundaryInterface.getAsString())
            }
        } else {
            webMessage = s1.n_2(messageBoundaryInterface.getData())
        }
        if (webMessage != null) {
            val replyProxyBoundaryInterface = q5.b_2.d(
                JsReplyProxyBoundaryInterface::class.java, replyProxy
            ) as JsReplyProxyBoundaryInterface
            // getOrCreatePeer returns the peer already attached to this proxy and calls the
            // QuoteTask only when none exists yet.
            val replyProxyImpl =
                replyProxyBoundaryInterface.getOrCreatePeer(
                    QuoteTask(
                        replyProxyBoundaryInterface
                    )
                ) as ReplyProxyAdapter
            val listener = (target as bp0).i as su
            val accessorType = webMessage.i

            // Only string messages are handled; an accessor type other than 0 throws
            // IllegalStateException, so an array-buffer payload aborts the call instead of being
            // parsed.
            if (accessorType != 0) {
                val str =
                    if (accessorType != 0) (if (accessorType != 1) "Unknown" else "ArrayBuffer") else "String"
                throw IllegalStateException(
                    h2.h_2.o(
                        StringBuilder("Wrong data accessor type detected. "),
                        str,
                        " expected, but got ",
                        "String"
                    )
                )
            }
            // The text must be a JSON object with a string "method" and an object "data"; for
            // example, {"method":"open","data":{}} calls g("open", {}), while malformed text or a
            // missing key is logged through h80.m and dropped.
            val str = webMessage.j as String
            try {
                val jSONObject = JSONObject(str)
                val string = jSONObject.getString("method")
                val jSONObject2 = jSONObject.getJSONObject("data")
                (listener.j as ev0).g(string, jSONObject2)
            } catch (e: JSONException) {
                h80.m("Error parsing JS message", e)
            }
        }
    }

    @Throws(Exception::class)
    fun runOrderFlow(
        task: AutoPreparationTask,
        stopCheck: BooleanSupplier
    ): OperationResult {
        // Needs the instance built with code 14; lockInterruptibly lets a thread waiting for
        // another flow abort with InterruptedException.
        val lock = this.target as ReentrantLock
        lock.lockInterruptibly()
        val result: OperationResult
        try {
            val sessionToken = task.session.contextKey()
            // The guard is built from stopCheck, the session's contextKey and the task, and
            // checkNotCancelled consults it before and after each step, so a stop between steps
            // throws and skips every later step.
            val guard = SessionMatchCondition(stopCheck, sessionToken, task)
            checkNotCancelled(guard)
            task.setStage("계좌 확인")
            task.checkAccount()
            checkNotCancelled(guard)
            task.setStage("추천종목분석")
            task.refreshAndSync()
            checkNotCancelled(guard)
            task.setStage("포트폴리오·주문계획 생성")
            // The plan is only returned if the two checks after rebuildPlan pass; a cancellation
            // found after rebuilding still throws and discards it.
            result = task.rebuildPlan()
            checkNotCancelled(guard)
            task.finishVerification()
            checkNotCancelled(guard)
            task.setStage("완료")
        } finally {
            // Unlocked in finally, so an exception from any stage or check still releases the lock
            // for the next flow.
            lock.unlock()
        }
        return result
    }

    fun onOverlayEvent(event: u31) {
        val overlay = target as y0_2
        val message: String? = event.b
        val code: Int = event.a
        // A non-empty message is stored in overlay.i only while the am.fd flag read through
        // r_2.e.c.a is false.
        if (!TextUtils.isEmpty(message)) {
            val flag: wl = am.fd
            if (!(r_2.e.c.a(flag) as Boolean)) {
                overlay.i = message
            }
        }
        // 8152, 8153 and 8155 forward a named event with an empty map, and 8157 clears i, j and h,
        // which also undoes a message just stored above; other codes stop after the message step.
        when (code) {
            8152 -> overlay.f("onLMDOverlayOpened", HashMap<String, String>())
            8153 -> overlay.f("onLMDOverlayClicked", HashMap<String, String>())
            8155 -> overlay.f("onLMDOverlayClose", HashMap<String, String>())
            8157 -> {
                overlay.i = null
                overlay.j = null
                overlay.h = false
            }

            // The code travels as text, so 8161 sends error = "8161".
            8160, 8161, 8162 -> {
                val map = HashMap<String, String>()
                map["error"] = code.toString()
                overlay.f("onLMDOverlayFailedToOpen", map)
            }

            else -> {}
        }
    }

    /**
     * Posts the a3.t_2 response as an ey0 built with 18 to the same q90 delegate as A, under the
     * same monitor.
     */
    override fun u_3(obj: Any?) {
        val delegate: sn1 = target as q90
        val response = obj as a3.t_2
        synchronized(delegate) {
            delegate.N1(ey0(18, response))
        }
    }

    companion object {
        @JvmStatic
        fun initAndLoad(context: Context, adType: h2.g_2, request: d3.a_2) {
            am.a(context)
            if (bn.j.q() as Boolean) {
                val flag: wl = am.Mc
                if (r_2.e.c.a(flag) as Boolean) {
                    t2.b_2.b.execute(x_2(6, context, adType, request))
                    return
                }
            }
            su(0, context, adType.a).r(request)
        }

        @JvmStatic
        fun checkNotCancelled(block: BooleanSupplier) {
            // isInterrupted reads the flag without clearing it, so once the thread is interrupted
            // every later check in runOrderFlow throws as well.
            if (Thread.currentThread().isInterrupted || !block.asBoolean) {
                throw InterruptedException("운용 중지 또는 설정 변경 · 후속 주문 보류")
            }
        }
    }
}
