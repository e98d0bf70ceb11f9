/*
 * Collects static helpers for three areas: repricing account snapshots from realtime quotes,
 * recording sells made outside the app in SQLite and capping target weights with them, and
 * building JSON signal objects that describe views, clicks and the screen. The database helpers
 * share four tables. `ensurePolicy` creates them and stamps a per-profile enable time, and
 * `findCapWeight`, `processSellExecutions` and `applyCapWeights` all go through it before reading
 * or writing. The signal builders share `rectToJson` and `layoutType`, and convert pixel values
 * with `ClientServices.INSTANCE.pixels`. Several optional signals are switched on by values read
 * from `FlagRegistry.INSTANCE.flags`. Window helpers set up drawing behind the system bars and
 * inset padding, with separate paths below and above API 30.
 */
package app.util3

import adsclient.ClientLog
import adsconfig.ClientServices
import adsconfig.FlagRegistry
import adsruntime.AdServices
import adsutil.AdLog
import adsutil.ViewInspector
import android.app.KeyguardManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import app.chart.InsetsPaddingListener
import app.order.recovery.VirtualPriceMismatchException
import com.jalrorio.mobile.model.AccountSnapshot
import com.jalrorio.mobile.model.BrokerExecution
import com.jalrorio.mobile.model.KoreaTradingCalendar
import com.jalrorio.mobile.model.PortfolioTarget
import com.jalrorio.mobile.model.Position
import com.jalrorio.mobile.model.RealtimeQuote
import com.google.android.gms.internal.ads.am
import com.google.android.gms.internal.ads.h41
import com.google.android.gms.internal.ads.PlatformApiCalls
import com.google.android.gms.internal.ads.u41
import com.google.android.gms.internal.ads.v41
import com.google.android.gms.internal.ads.yp0
import com.google.android.gms.internal.consent_sdk.CutoutAttributes
import compat.SystemBars
import dom.ElementNode
import factory.SupplierGroup
import nodes.NodeStreams
import org.json.JSONException
import org.json.JSONObject
import select.MatchPredicate
import select.NodeList
import select.NodeMatcher
import store.MigrationStep
import store.UpdateApi
import task.SuspendTask
import text.TextSplitter
import types.ClassToken
import validate.Checks
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Collectors
import java.util.stream.Stream

/**
 * Has no instance members; every helper lives in the companion and is exposed to Java as a static
 * method.
 */
abstract class AppHelpers {
    companion object {
        /**
         * Runs the update step, then every clean-up task it registered; the first failure is
         * rethrown with later ones attached as suppressed.
         */
        @JvmStatic
        suspend fun collectSuspending(source: List<*>, api: UpdateApi) {
            // Tasks are gathered here and run only after `update` returns, so if `update` throws,
            // none of them run.
            val destination = ArrayList<SuspendTask>()
            api.update(MigrationStep(source, destination, null))

            var pending: Throwable? = null
            // A failing task does not stop the loop, so every collected task is run once even
            // after an earlier one failed.
            destination.forEach { element ->
                try {
                    element.run()
                } catch (throwable: Throwable) {
                    pending = when (val current = pending) {
                        null -> throwable
                        else -> current.also {
                            current.addSuppressed(throwable)
                        }
                    }
                }
            }
            // The failure is thrown only after the last task has run, and the first recorded
            // throwable carries the others.
            pending?.let { throw it }
        }

        /**
         * Reprices the snapshot with the given quotes. When some tickers have no usable quote,
         * throws with both the repriced and the unpriced snapshot.
         */
        @JvmStatic
        fun applyQuotes(
            snapshot: AccountSnapshot?,
            quotes: ConcurrentHashMap<String, RealtimeQuote>?,
            verifiedAt: Long,
            accountValuation: Boolean
        ): AccountSnapshot {
            // A null snapshot becomes an empty snapshot, and a snapshot with no positions is
            // returned unchanged with no repricing.
            if (snapshot == null || snapshot.positions.isEmpty()) return snapshot ?: AccountSnapshot.empty()
            val mismatchedTickers = ArrayList<String>()
            val livePositions: MutableList<Position> = ArrayList()
            var marketValue = 0L
            var purchaseAmount = 0L
            snapshot.positions.forEach { original ->
                val quote = quotes?.get(original.ticker)
                // With `accountValuation` set, closing quotes are also accepted, because
                // `isClosingQuote` accepts any live quote before it tests closing ones.
                val quoteIsAcceptable = if (accountValuation) {
                    isClosingQuote(quote, verifiedAt)
                } else {
                    isLiveQuote(quote, verifiedAt)
                }
                // A position is left unpriced when its quote is missing, stale or closed, or when
                // the quote's own ticker differs from the map key it was stored under.
                if (!quoteIsAcceptable || quote == null || original.ticker != quote.ticker) {
                    mismatchedTickers.add(original.ticker)
                    return@forEach
                }
                // `multiplyExact` throws `ArithmeticException` on Long overflow instead of
                // wrapping. Example: 10 shares at 70000 give 700000. With a purchase amount of
                // 650000 the profit is 50000 and the rate is 50000*100.0/650000, about 7.69.
                val positionValue = Math.multiplyExact(original.quantity, quote.price)
                val positionProfit = positionValue - original.purchaseAmount
                livePositions.add(
                    Position(
                        original.ticker,
                        original.name,
                        original.quantity,
                        quote.price,
                        positionValue,
                        positionProfit,
                        if (original.purchaseAmount <= 0) 0.0 else positionProfit * 100.0 / original.purchaseAmount,
                        original.averagePrice,
                        original.purchaseAmount,
                        quote.todayHighPrice,
                        quote.todayLowPrice
                    )
                )
                // The totals cover only the positions priced in this pass, so skipped tickers add
                // nothing to market value or purchase amount.
                marketValue = Math.addExact(marketValue, positionValue)
                purchaseAmount = Math.addExact(purchaseAmount, original.purchaseAmount)
            }

            val overallProfit = marketValue - purchaseAmount
            // The guard avoids division by zero: a zero or negative purchase total gives a rate of
            // 0.0.
            val rate = if (purchaseAmount <= 0) 0.0 else overallProfit * 100.0 / purchaseAmount
            // Total assets are cash plus the priced market value, and the snapshot is stamped with
            // `verifiedAt` rather than the old update time.
            val priced = AccountSnapshot(
                snapshot.cash,
                Math.addExact(snapshot.cash, marketValue),
                purchaseAmount,
                marketValue,
                overallProfit,
                rate,
                verifiedAt,
                livePositions
            )
            // The normal result is returned only when every position found an acceptable quote.
            if (mismatchedTickers.isEmpty()) return priced
            // Keeps the original order of positions, using the repriced row where one exists and
            // the untouched original row otherwise.
            val rawPositions = snapshot.positions.map { raw ->
                livePositions.firstOrNull { it.ticker == raw.ticker } ?: raw
            }
            // The fallback totals are summed from the mixed rows with `addExact`, so they too
            // throw on overflow.
            val rawMarketValue = rawPositions.fold(0L) { total, item -> Math.addExact(total, item.marketValue) }
            val rawPurchaseAmount = rawPositions.fold(0L) { total, item -> Math.addExact(total, item.purchaseAmount) }
            // The fallback snapshot keeps the old `updatedAt` and sets total assets and profit
            // rate to zero.
            val rawSnapshot = AccountSnapshot(
                snapshot.cash,
                0L,
                rawPurchaseAmount,
                rawMarketValue,
                rawMarketValue - rawPurchaseAmount,
                0.0,
                snapshot.updatedAt,
                rawPositions
            )
            // The caller gets the priced view, the mixed fallback view and the list of unpriced
            // tickers, so it can choose which one to show.
            throw VirtualPriceMismatchException(priced, rawSnapshot, mismatchedTickers)
        }

        @JvmStatic
        fun findCapWeight(database: SQLiteDatabase, profile: String, ticker: String): Double? {
            // Called first so the cap table exists before the query. As a side effect, the
            // profile's policy row is created on first use.
            ensurePolicy(database, profile)
            // Returns null when the profile has no cap row for the ticker.
            return database.rawQuery(
                "SELECT cap_weight FROM external_target_cap WHERE profile=? AND ticker=?",
                arrayOf(profile, ticker)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getDouble(0) else null }
        }

        /**
         * Returns null when no handler is given. Otherwise the proxy implements only `api`, so
         * `api` must be an interface or `Proxy.newProxyInstance` throws
         * `IllegalArgumentException`.
         */
        @JvmStatic
        fun newProxy(api: Class<*>, handler: InvocationHandler?): Any? {
            return handler?.let {
                api.cast(
                    Proxy.newProxyInstance(
                        AppHelpers::class.java.classLoader,
                        arrayOf<Class<*>>(api),
                        handler
                    )
                )
            }
        }

        @JvmStatic
        fun applyWindowInsets(window: Window, darkMode: Boolean) {
            // Below API 30 the window is left untouched, because `WindowInsetsController` is not
            // available there.
            if (Build.VERSION.SDK_INT < 30) return
            val decor = window.decorView
            if (Build.VERSION.SDK_INT < 35) SystemBars.prepare(window)
            // The attributes are copied out, edited and assigned back, because the window applies
            // changes only through the setter.
            val attributes = window.attributes
            CutoutAttributes.extendIntoCutout(attributes)
            window.attributes = attributes
            PlatformApiCalls.drawBehindSystemBars(window)
            // An appearance of 0 clears both light-bar flags, which gives light system icons for
            // dark mode. Otherwise dark icons are requested for the status bar and the navigation
            // bar.
            window.insetsController?.let { controller ->
                SystemBars.setAppearance(
                    controller,
                    if (darkMode) 0
                    else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            }
            // Requests a new inset pass so that listeners see the bars under the new settings.
            decor.requestApplyInsets()
        }

        /** Maps a primitive class to its boxed counterpart; other classes are returned as they are. */
        @JvmStatic
        fun boxedType(reference: ClassToken): Class<*> {
            val type = reference.type
            if (!type.isPrimitive) return type
            // Matches on the primitive's Java name, so `int` maps to `java.lang.Integer`. Any
            // primitive not listed falls through and is returned as it is.
            return when (type.name) {
                "double" -> Double::class.javaObjectType
                "int" -> Int::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "void" -> Void::class.java
                "boolean" -> Boolean::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "short" -> Short::class.javaObjectType
                else -> type
            }
        }

        /**
         * Records sells made outside the app and lowers the matching target weights by the
         * sold value relative to total assets.
         */
        @JvmStatic
        fun processSellExecutions(
            database: SQLiteDatabase,
            profile: String,
            executions: ArrayList<BrokerExecution>,
            totalAssets: Long
        ) {
            // The enable time marks which sells count as historical: those first seen here but
            // made before the policy started.
            val enabledAt = ensurePolicy(database, profile)
            // Trade dates and times from the broker are read as Seoul local time.
            val seoul = ZoneId.of("Asia/Seoul")
            // All writes for the batch share one transaction. Any exception, including the
            // invalid-basis throw below, reaches `endTransaction` without
            // `setTransactionSuccessful` and rolls back the whole batch.
            database.beginTransaction()
            try {
                // Skips executions whose side differs from the fixed sell value and those without
                // a broker order number, because the number is part of the event key.
                executions.forEach { execution ->
                    if ("\ub9e4\ub3c4" != execution.side ||
                        execution.brokerOrderNumber.isEmpty()
                    ) return@forEach
                    val tradeDate: LocalDate
                    val occurredAt: Long
                    // Dashes and colons are stripped so that dashed and compact forms both parse
                    // as yyyyMMdd and HHmmss. An execution whose date or time cannot be parsed is
                    // skipped silently.
                    try {
                        tradeDate = LocalDate.parse(
                            execution.tradeDate.replace("-", ""),
                            DateTimeFormatter.BASIC_ISO_DATE
                        )
                        occurredAt = LocalDateTime.of(
                            tradeDate,
                            LocalTime.parse(
                                execution.tradeTime.replace(":", ""),
                                DateTimeFormatter.ofPattern("HHmmss")
                            )
                        ).atZone(seoul).toInstant().toEpochMilli()
                    } catch (_: RuntimeException) {
                        return@forEach
                    }
                    // The Seoul day bounds in epoch ms form a half-open window, start inclusive
                    // and end exclusive, used to search the order audit.
                    val dayStart = tradeDate.atStartOfDay(seoul).toInstant().toEpochMilli()
                    val dayEnd = tradeDate.plusDays(1).atStartOfDay(seoul).toInstant().toEpochMilli()
                    // The key joins date, order number, ticker and a SELL marker. The same order
                    // number on another day or for another ticker is therefore a separate event.
                    val sellEventKey = "$tradeDate|${execution.brokerOrderNumber}|" +
                        "${execution.ticker}|SELL"
                    // A stored origin decision for this event, if one exists, is reused so that
                    // the classification is made only once.
                    var localOrderState: Int? = null
                    database.rawQuery(
                        "SELECT local_order FROM coexistence_order_origin " +
                            "WHERE profile=? AND event_key=?",
                        arrayOf(profile, sellEventKey)
                    ).use { originCursor ->
                        if (originCursor.moveToFirst()) localOrderState = originCursor.getInt(0)
                    }
                    // On first sight, the sell counts as local if `order_audit` has a same-day
                    // SELL for the ticker with the profile in the `broker` column and either the
                    // same order number, or an empty number with a SUBMITTING or VERIFYING status.
                    // The result is saved so later calls do not re-evaluate it even if audit rows
                    // change.
                    val wasLocalOrder = when (localOrderState) {
                        null -> {
                            database.rawQuery(
                                "SELECT 1 FROM order_audit WHERE broker=? AND ticker=? " +
                                    "AND side='SELL' AND created_at>=? AND created_at<? AND " +
                                    "(broker_order_no=? OR (broker_order_no='' AND " +
                                    "status IN ('SUBMITTING','VERIFYING'))) LIMIT 1",
                                arrayOf(
                                    profile,
                                    execution.ticker,
                                    dayStart.toString(),
                                    dayEnd.toString(),
                                    execution.brokerOrderNumber
                                )
                            ).use { auditCursor ->
                                if (auditCursor.moveToFirst()) 1 else 0
                            }.also { localFlag ->
                                database.execSQL(
                                    "INSERT OR IGNORE INTO coexistence_order_origin VALUES(?,?,?)",
                                    arrayOf(profile, sellEventKey, localFlag)
                                )
                            }
                        }

                        1 -> 1
                        else -> 0
                    }
                    // Sells placed by the app itself never touch progress or caps.
                    if (wasLocalOrder == 1) return@forEach
                    // `previousFilled` is the quantity already applied for this event. It is null
                    // when the event has not been recorded before.
                    val previousFilled = database.rawQuery(
                        "SELECT filled_qty FROM external_sell_progress " +
                            "WHERE profile=? AND event_key=?",
                        arrayOf(profile, sellEventKey)
                    ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
                    // Only the new part of a cumulative fill is applied. Example: quantity 30 with
                    // 10 already recorded gives 20. With no record it gives 30. A stored negative
                    // value counts as 0.
                    val unreported = maxOf(0L, execution.quantity - maxOf(0L, previousFilled ?: 0L))
                    // Historical events are recorded as progress only, so sells made before the
                    // policy was enabled never lower caps.
                    val historical = previousFilled == null && occurredAt < enabledAt
                    // Progress is written when nothing new needs applying, or when price and total
                    // assets allow a cap. Otherwise the row is left unwritten so a later call with
                    // valid values can still apply this fill.
                    if (historical || unreported <= 0 || (totalAssets > 0 && execution.price > 0)) {
                        database.execSQL(
                            "INSERT OR REPLACE INTO external_sell_progress VALUES(?,?,?)",
                            arrayOf(profile, sellEventKey, maxOf(previousFilled ?: 0L, execution.quantity))
                        )
                        if (!historical && unreported > 0) {
                            // A ticker with no target row reads as weight 0.0, which the `minOf`
                            // below then keeps at or under 0.
                            var targetWeight = 0.0
                            database.rawQuery(
                                "SELECT target_weight FROM portfolio_target WHERE ticker=?",
                                arrayOf(execution.ticker)
                            ).use { cursor -> if (cursor.moveToFirst()) targetWeight = cursor.getDouble(0) }
                            // An existing cap takes precedence as the basis, so repeated external
                            // sells keep lowering from the last cap instead of from the original
                            // target.
                            val basisWeight = findCapWeight(database, profile, execution.ticker) ?: targetWeight
                            val price = execution.price
                            // The non-historical path needs finite weights and positive price and
                            // assets. Throwing here rolls back every execution in the batch.
                            if (!targetWeight.isFinite() || !basisWeight.isFinite() || price <= 0 || totalAssets <= 0) {
                                throw IllegalArgumentException("Invalid external trade basis")
                            }
                            // Subtracts the sold value as a share of total assets, floored at 0.
                            // Example: target 0.20, cap 0.25, 20 units at 50000 with assets of
                            // 10000000 gives 0.20 - 1000000/10000000 = 0.10.
                            val capWeight = maxOf(
                                0.0,
                                minOf(targetWeight, basisWeight) -
                                    maxOf(0L, unreported).toDouble() *
                                    price.toDouble() / totalAssets.toDouble()
                            )
                            // One cap per profile and ticker. A later sell replaces it with a
                            // value computed from it.
                            database.execSQL(
                                "INSERT OR REPLACE INTO external_target_cap VALUES(?,?,?)",
                                arrayOf(profile, execution.ticker, capWeight)
                            )
                            // `MIN` means the stored target weight can only be lowered here, never
                            // raised.
                            database.execSQL(
                                "UPDATE portfolio_target SET target_weight=MIN(target_weight,?) " +
                                    "WHERE ticker=?",
                                arrayOf(capWeight, execution.ticker)
                            )
                        }
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /** Creates the coexistence tables if needed and returns when the policy was enabled for the profile. */
        @JvmStatic
        fun ensurePolicy(database: SQLiteDatabase, profile: String): Long {
            // Each `CREATE TABLE IF NOT EXISTS` is idempotent, so every caller can run this before
            // touching the tables.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS coexistence_policy" +
                    "(profile TEXT PRIMARY KEY,enabled_at INTEGER NOT NULL)"
            )
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS external_sell_progress" +
                    "(profile TEXT,event_key TEXT,filled_qty INTEGER NOT NULL,PRIMARY KEY(profile,event_key))"
            )
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS external_target_cap" +
                    "(profile TEXT,ticker TEXT,cap_weight REAL NOT NULL,PRIMARY KEY(profile,ticker))"
            )
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS coexistence_order_origin" +
                    "(profile TEXT,event_key TEXT,local_order INTEGER NOT NULL,PRIMARY KEY(profile,event_key))"
            )
            // `INSERT OR IGNORE` keeps the first enable time, so later calls return the original
            // timestamp rather than the current one.
            database.execSQL(
                "INSERT OR IGNORE INTO coexistence_policy VALUES(?,?)",
                arrayOf(profile, System.currentTimeMillis())
            )
            // The row always exists after the insert above, so the unchecked `moveToFirst` finds
            // it.
            return database.rawQuery(
                "SELECT enabled_at FROM coexistence_policy WHERE profile=?",
                arrayOf(profile)
            ).use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }
        }

        @JvmStatic
        fun applySystemBarPadding(group: ViewGroup) {
            // Below API 30 the framework's own system-window fitting is used and no listener is
            // installed.
            if (Build.VERSION.SDK_INT < 30) {
                group.fitsSystemWindows = true
                return
            }
            group.fitsSystemWindows = false
            // The padding is captured at call time and handed to the listener, so calling this
            // again after the padding has changed passes the changed values.
            val paddingLeft = group.paddingLeft
            val paddingTop = group.paddingTop
            val paddingRight = group.paddingRight
            val paddingBottom = group.paddingBottom
            group.setOnApplyWindowInsetsListener(
                InsetsPaddingListener(paddingLeft, paddingTop, paddingRight, paddingBottom)
            )
            // Requests an inset pass so the listener runs without waiting for the next system
            // change.
            group.requestApplyInsets()
        }

        @JvmStatic
        fun collectMatches(matcher: NodeMatcher, root: ElementNode): NodeList {
            // Fails fast on a null matcher before any state is reset.
            Checks.notNull(matcher)
            val stream: Stream<ElementNode>
            // Both branches stream every element under `root`. They differ only in the last
            // argument given to `MatchPredicate`, which is 1 for structural matchers and 0
            // otherwise.
            if (matcher.isStructural()) {
                // The matcher is reset before streaming and again after collecting, so it leaves
                // this method in a reset state.
                matcher.reset()
                stream = NodeStreams.stream(root, ElementNode::class.java).filter(MatchPredicate(matcher, root, 1))
            } else {
                matcher.reset()
                stream = NodeStreams.stream(root, ElementNode::class.java).filter(MatchPredicate(matcher, root, 0))
            }
            // The stream is lazy, so matching happens here during `collect`, after the reset above
            // and before the one below.
            val matches = stream.collect(Collectors.toCollection(SupplierGroup(6))) as NodeList
            matcher.reset()
            return matches
        }

        /**
         * Returns a new list in the same order. A target with a stored cap gets weight
         * `min(targetWeight, cap)`, for example 0.30 with cap 0.10 gives 0.10, and other targets
         * are passed through as the same objects. Each lookup runs `ensurePolicy`.
         */
        @JvmStatic
        fun applyCapWeights(
            database: SQLiteDatabase,
            profile: String,
            targets: List<PortfolioTarget>
        ): ArrayList<PortfolioTarget> = targets.mapTo(ArrayList(targets.size)) { target ->
            findCapWeight(database, profile, target.ticker)?.let { cap ->
                PortfolioTarget(
                    target.revision,
                    target.ticker,
                    target.name,
                    target.bucket,
                    minOf(target.targetWeight, cap),
                    target.referencePrice,
                    target.score,
                    target.action,
                    target.reason,
                    target.engineId
                )
            } ?: target
        }

        /** A quote counts as live when it is public, open and both timestamps are at most 30 s old. */
        @JvmStatic
        fun isLiveQuote(quote: RealtimeQuote?, verifiedAt: Long): Boolean =
            quote != null &&
                "PUBLIC" == quote.market &&
                quote.price > 0 &&
                "CLOSE" != quote.sessionStatus &&
                quote.occurredAt > 0 &&
                quote.occurredAt <= verifiedAt &&
                verifiedAt - quote.occurredAt <= 30_000L &&
                quote.sourceAt > 0 &&
                quote.sourceAt <= verifiedAt &&
                verifiedAt - quote.sourceAt <= 30_000L

        /**
         * Accepts live quotes, or a recently received closing quote whose source date is the
         * latest potential trading day (days start at 08:00 Seoul time).
         */
        @JvmStatic
        fun isClosingQuote(quote: RealtimeQuote?, verifiedAt: Long): Boolean {
            // Live quotes are accepted first, so the closing-quote rules below apply only to
            // quotes that fail the live test.
            if (isLiveQuote(quote, verifiedAt)) return true
            // A closing quote is judged by `receivedAt` freshness within 30 s instead of
            // `occurredAt`. `sourceAt` must only be positive and not later than `verifiedAt`,
            // because its date is checked below.
            if (
                quote == null ||
                    "PUBLIC" != quote.market ||
                    quote.price <= 0 ||
                    "CLOSE" != quote.sessionStatus ||
                    quote.receivedAt <= 0 ||
                    quote.receivedAt > verifiedAt ||
                    verifiedAt - quote.receivedAt > 30_000L ||
                    quote.sourceAt <= 0 ||
                    quote.sourceAt > verifiedAt
            ) return false
            val seoul = ZoneId.of("Asia/Seoul")
            val virtualTime = Instant.ofEpochMilli(verifiedAt).atZone(seoul)
            // Before 08:00 Seoul time the previous calendar day is the starting point, so an
            // early-morning check still expects the prior session's close.
            val expected = (if (virtualTime.toLocalTime().isBefore(java.time.LocalTime.of(8, 0))) {
                virtualTime.toLocalDate().minusDays(1)
            } else {
                virtualTime.toLocalDate()
            }).let { start ->
                generateSequence(start) { it.minusDays(1) }
                    .take(15)
                    .firstOrNull(KoreaTradingCalendar::isPotentialTradingDay) ?: start.minusDays(14)
            }
            // The quote passes only when its source timestamp falls on that expected Seoul date.
            return Instant.ofEpochMilli(quote.sourceAt).atZone(seoul).toLocalDate() == expected
        }

        @JvmStatic
        fun isVersionSupported(versionCode: Int): Boolean {
            // Returns false only when the first flag is on, the second is off and the version code
            // is above the fixed threshold. Every other combination is supported.
            val v4 = am.v4
            val registry = FlagRegistry.INSTANCE
            if (registry.flags.a(v4) as Boolean) {
                val w4 = am.w4
                if (!(registry.flags.a(w4) as Boolean) && versionCode > 15299999) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun nativeAdViewSignals(context: Context?, view: View?): JSONObject {
            // A null view yields an empty object, and each section below is added independently.
            val signals = JSONObject()
            if (view != null) {
                try {
                    // The frame position is taken in screen coordinates from
                    // `getLocationOnScreen`.
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    // Starts from the view's own measured size and is narrowed by the loop below.
                    val maximumVisible = intArrayOf(view.measuredWidth, view.measuredHeight)
                    // The visible size is limited by every enclosing view group.
                    var parent = view.parent
                    while (parent is ViewGroup) {
                        maximumVisible[0] = Math.min(parent.measuredWidth, maximumVisible[0])
                        maximumVisible[1] = Math.min(parent.measuredHeight, maximumVisible[1])
                        parent = parent.parent
                    }
                    val frame = JSONObject()
                    // Every size and coordinate is passed through `pixels.toDp` before it is
                    // stored.
                    val pixels = ClientServices.INSTANCE.pixels
                    frame.put("width", pixels.toDp(context, view.measuredWidth))
                    frame.put("height", pixels.toDp(context, view.measuredHeight))
                    frame.put("x", pixels.toDp(context, location[0]))
                    frame.put("y", pixels.toDp(context, location[1]))
                    frame.put("maximum_visible_width", pixels.toDp(context, maximumVisible[0]))
                    frame.put("maximum_visible_height", pixels.toDp(context, maximumVisible[1]))
                    frame.put("relative_to", "window")
                    signals.put("frame", frame)
                    val rect = Rect()
                    val visibleBounds: JSONObject
                    // `getGlobalVisibleRect` returns false when no part of the view is visible.
                    // Zero width and height are then reported at the view's screen position.
                    if (view.getGlobalVisibleRect(rect)) {
                        visibleBounds = rectToJson(context, rect)
                    } else {
                        visibleBounds = JSONObject()
                        visibleBounds.put("width", 0)
                        visibleBounds.put("height", 0)
                        visibleBounds.put("x", pixels.toDp(context, location[0]))
                        visibleBounds.put("y", pixels.toDp(context, location[1]))
                        visibleBounds.put("relative_to", "window")
                    }
                    signals.put("visible_bounds", visibleBounds)
                } catch (e: Exception) {
                    AdLog.level
                    ClientLog.warn("Unable to get native ad view bounding box")
                }
                val container = view.parent
                // Asks the parent reflectively for a template name. A parent without that method,
                // or a failed call, yields an empty name.
                val templateName: String = if (container != null) {
                    try {
                        container.javaClass.getMethod("getTemplateTypeName").invoke(container) as String
                    } catch (e: NoSuchMethodException) {
                        ""
                    } catch (e: SecurityException) {
                        AdLog.level
                        ClientLog.error("Cannot access method getTemplateTypeName: ", e)
                        ""
                    } catch (e: IllegalAccessException) {
                        AdLog.level
                        ClientLog.error("Cannot access method getTemplateTypeName: ", e)
                        ""
                    } catch (e: InvocationTargetException) {
                        AdLog.level
                        ClientLog.error("Cannot access method getTemplateTypeName: ", e)
                        ""
                    }
                } else {
                    ""
                }
                try {
                    // The medium template maps to 2, the small template to 1, and any other or
                    // empty name to 0.
                    when (templateName) {
                        "medium_template" -> signals.put("native_template_type", 2)
                        "small_template" -> signals.put("native_template_type", 1)
                        else -> signals.put("native_template_type", 0)
                    }
                } catch (e: JSONException) {
                    AdLog.level
                    ClientLog.error("Could not log native template signal to JSON", e)
                }
                // Only when this flag is on. `layoutType` minus 1 reports 3 for wrap-content, 2
                // for match-parent and 1 for fixed sizes.
                if (FlagRegistry.INSTANCE.flags.a(am.j9) as Boolean) {
                    try {
                        val layoutParams = view.layoutParams
                        if (layoutParams != null) {
                            signals.put("view_width_layout_type", layoutType(layoutParams.width) - 1)
                            signals.put("view_height_layout_type", layoutType(layoutParams.height) - 1)
                        }
                    } catch (e: Exception) {
                        AdLog.info("Unable to get native ad view layout types")
                    }
                }
                if (FlagRegistry.INSTANCE.flags.a(am.n9) as Boolean) {
                    try {
                        // Alpha is stored as a Double, so the Float value is widened before it is
                        // put.
                        signals.put("alpha", view.alpha.toDouble())
                    } catch (e: JSONException) {
                        AdLog.level
                        ClientLog.error("Could not log container view alpha signal to JSON", e)
                    }
                }
            }
            return signals
        }

        @JvmStatic
        fun scrollSignals(view: View?): JSONObject {
            val signals = JSONObject()
            if (view != null) {
                try {
                    val flags = FlagRegistry.INSTANCE.flags
                    // When the first flag is on, the scroll type comes from `ViewInspector`. The
                    // second flag adds a boolean and the third adds the raw type and returns at
                    // once.
                    if (flags.a(am.f9) as Boolean) {
                        if (flags.a(am.g9) as Boolean) {
                            AdServices.INSTANCE.viewInspector
                            signals.put("contained_in_scroll_view", ViewInspector.scrollViewType(view) != 0)
                        }
                        if (flags.a(am.h9) as Boolean) {
                            AdServices.INSTANCE.viewInspector
                            signals.put("scroll_view_type", ViewInspector.scrollViewType(view))
                            return signals
                        }
                    } else {
                        AdServices.INSTANCE.viewInspector
                        // Otherwise finds the nearest `AdapterView` ancestor. `getPositionForView`
                        // gives -1 when the view is not one of its items, and -1 is also used when
                        // no such ancestor exists.
                        var parent = view.parent
                        while (parent != null && parent !is AdapterView<*>) {
                            parent = parent.parent
                        }
                        val position = if (parent == null) -1 else (parent as AdapterView<*>).getPositionForView(view)
                        signals.put("contained_in_scroll_view", position != -1)
                    }
                } catch (e: Exception) {
                }
            }
            return signals
        }

        @JvmStatic
        fun lockScreenSignals(context: Context?, view: View?): JSONObject {
            val signals = JSONObject()
            if (view != null) {
                try {
                    AdServices.INSTANCE.viewInspector
                    signals.put("can_show_on_lock_screen", ViewInspector.canShowOnLockScreen(view))
                    var keyguardLocked = false
                    if (context != null) {
                        // The safe cast leaves the value false when the service is missing or of
                        // another type, and a null context also leaves it false.
                        val manager = context.getSystemService("keyguard") as? KeyguardManager
                        if (manager != null && manager.isKeyguardLocked) {
                            keyguardLocked = true
                        }
                    }
                    signals.put("is_keyguard_locked", keyguardLocked)
                    return signals
                } catch (e: JSONException) {
                    AdLog.level
                    ClientLog.warn("Unable to get lock screen information")
                    return signals
                }
            }
            return signals
        }

        @JvmStatic
        fun assetViewSignals(
            context: Context?,
            assetViews: Map<String, *>?,
            clickableViews: Map<String, *>?,
            adView: View?,
            scaleType: ImageView.ScaleType?
        ): JSONObject {
            val signals = JSONObject()
            // Both the asset map and the ad view are required. Otherwise the result is an empty
            // object.
            if (assetViews != null && adView != null) {
                val adLocation = IntArray(2)
                adView.getLocationOnScreen(adLocation)
                for (entry in assetViews.entries) {
                    // Map values are read as `WeakReference` holders, and assets whose view has
                    // been collected are skipped.
                    val assetView = (entry.value as WeakReference<*>).get() as View?
                    if (assetView != null) {
                        val assetLocation = IntArray(2)
                        assetView.getLocationOnScreen(assetLocation)
                        val asset = JSONObject()
                        val frame = JSONObject()
                        try {
                            val pixels = ClientServices.INSTANCE.pixels
                            frame.put("width", pixels.toDp(context, assetView.measuredWidth))
                            frame.put("height", pixels.toDp(context, assetView.measuredHeight))
                            // Positions are made relative to the ad view. Example: an asset at
                            // screen (120, 300) inside an ad at (100, 200) gives (20, 100) px
                            // before dp conversion.
                            frame.put("x", pixels.toDp(context, assetLocation[0] - adLocation[0]))
                            frame.put("y", pixels.toDp(context, assetLocation[1] - adLocation[1]))
                            frame.put("relative_to", "ad_view")
                            asset.put("frame", frame)
                            val rect = Rect()
                            val visibleBounds: JSONObject
                            // `getLocalVisibleRect` returns a rect in the asset's own coordinates,
                            // which `rectToJson` labels as self.
                            if (assetView.getLocalVisibleRect(rect)) {
                                visibleBounds = rectToJson(context, rect)
                            } else {
                                visibleBounds = JSONObject()
                                visibleBounds.put("width", 0)
                                visibleBounds.put("height", 0)
                                visibleBounds.put("x", pixels.toDp(context, assetLocation[0] - adLocation[0]))
                                visibleBounds.put("y", pixels.toDp(context, assetLocation[1] - adLocation[1]))
                                visibleBounds.put("relative_to", "ad_view")
                            }
                            asset.put("visible_bounds", visibleBounds)
                            // The matrix, layout, view-path and scale-type signals are added only
                            // for the asset whose key is "3010".
                            if ((entry.key as String) == "3010") {
                                val flags = FlagRegistry.INSTANCE.flags
                                if (flags.a(am.i9) as Boolean) {
                                    asset.put("mediaview_graphics_matrix", assetView.matrix.toShortString())
                                }
                                if (flags.a(am.j9) as Boolean) {
                                    val layoutParams = assetView.layoutParams
                                    if (layoutParams != null) {
                                        asset.put("view_width_layout_type", layoutType(layoutParams.width) - 1)
                                        asset.put("view_height_layout_type", layoutType(layoutParams.height) - 1)
                                    }
                                }
                                if (flags.a(am.m9) as Boolean) {
                                    // Builds the path from the asset's id up through each ancestor
                                    // `View`, joined with "/". Ids 5, then 12, then -1 give
                                    // "5/12/-1".
                                    val path = ArrayList<Int>()
                                    path.add(assetView.id)
                                    var parent = assetView.parent
                                    while (parent is View) {
                                        path.add(parent.id)
                                        parent = parent.parent
                                    }
                                    asset.put("view_path", TextUtils.join("/", path))
                                }
                                if (scaleType != null) {
                                    asset.put("mediaview_scale_type", scaleType.ordinal)
                                }
                            }
                            if (assetView is TextView) {
                                asset.put("text_color", assetView.currentTextColor)
                                asset.put("font_size", assetView.textSize.toDouble())
                                asset.put("text", assetView.text)
                            }
                            // An asset counts as clickable only when its key is also in
                            // `clickableViews` and the view itself reports clickable.
                            asset.put(
                                "is_clickable",
                                clickableViews != null && clickableViews.containsKey(entry.key) && assetView.isClickable
                            )
                            if (FlagRegistry.INSTANCE.flags.a(am.n9) as Boolean) {
                                asset.put("alpha", assetView.alpha.toDouble())
                            }
                            // A `JSONException` drops only the current asset, and the loop
                            // continues with the next entry.
                            signals.put(entry.key as String, asset)
                        } catch (e: JSONException) {
                            AdLog.level
                            ClientLog.warn("Unable to get asset views information")
                        }
                    }
                }
            }
            return signals
        }

        @JvmStatic
        fun clickSignals(assetId: String?, context: Context?, start: Point?, end: Point?): JSONObject? {
            var clickPoint: JSONObject? = null
            val signals: JSONObject
            // The guarded constructor returns null from this method if it fails.
            try {
                signals = JSONObject()
            } catch (e: Exception) {
                AdLog.level
                ClientLog.error("Error occurred while grabbing click signals.", e)
                return null
            }
            try {
                val point = JSONObject()
                try {
                    val pixels = ClientServices.INSTANCE.pixels
                    // A null `start` or `end` makes the `!!` throw. The outer catch logs it and
                    // returns the object with neither key set.
                    point.put("x", pixels.toDp(context, end!!.x))
                    point.put("y", pixels.toDp(context, end.y))
                    point.put("start_x", pixels.toDp(context, start!!.x))
                    point.put("start_y", pixels.toDp(context, start.y))
                    clickPoint = point
                } catch (e: JSONException) {
                    AdLog.level
                    ClientLog.error("Error occurred while putting signals into JSON object.", e)
                }
                // If building the point failed, `clickPoint` is still null. `JSONObject.put` with
                // a null value removes the key instead of storing null.
                signals.put("click_point", clickPoint)
                signals.put("asset_id", assetId)
                return signals
            } catch (e: Exception) {
                AdLog.level
                ClientLog.error("Error occurred while grabbing click signals.", e)
            }
            return signals
        }

        /** Checks the flags, or else the ';'-separated package list, for the current package. */
        @JvmStatic
        fun isEnabledForPackage(context: Context?, config: yp0): Boolean {
            // The method returns false unless this config check passes.
            if (config.N) {
                val flags = FlagRegistry.INSTANCE.flags
                // The first flag short-circuits the package check and returns the second flag's
                // value directly.
                if (flags.a(am.o9) as Boolean) {
                    return flags.a(am.r9) as Boolean
                }
                // An empty list or a null context gives false. Otherwise each piece must equal the
                // package name exactly; for example, "a.b;c.d" matches the package c.d.
                val packages = flags.a(am.p9) as String
                if (packages.isNotEmpty() && context != null) {
                    val packageName = context.packageName
                    val splitter = TextSplitter.create(h41(';'))
                    val parts = (splitter.strategy as v41).i(splitter, packages) as u41
                    while (parts.hasNext()) {
                        if ((parts.next() as String) == packageName) return true
                    }
                    return false
                }
            }
            return false
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun screenSizeSignals(context: Context): JSONObject? {
            val signals = JSONObject()
            AdServices.INSTANCE.viewInspector
            // The window service is used to read the default display's metrics, which are in
            // pixels and converted to dp below.
            val windowManager = context.getSystemService("window") as WindowManager
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            return try {
                val pixels = ClientServices.INSTANCE.pixels
                signals.put("width", pixels.toDp(context, metrics.widthPixels))
                signals.put("height", pixels.toDp(context, metrics.heightPixels))
                signals
            } catch (e: JSONException) {
                null
            }
        }

        @JvmStatic
        fun overlayLayoutParams(): WindowManager.LayoutParams {
            // Width and height of -2 are WRAP_CONTENT. The type and flags given to this
            // constructor are replaced by the assignments that follow.
            val params = WindowManager.LayoutParams(-2, -2, 0, 0, -2)
            // The window flags come entirely from a registry value and are cast to Int.
            params.flags = FlagRegistry.INSTANCE.flags.a(am.q9) as Int
            params.type = 2
            params.gravity = 8388659
            return params
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun rectToJson(context: Context?, rect: Rect): JSONObject {
            val bounds = JSONObject()
            val pixels = ClientServices.INSTANCE.pixels
            // Width and height come from the rect's edges, and x and y from its left and top, all
            // converted to dp.
            bounds.put("width", pixels.toDp(context, rect.right - rect.left))
            bounds.put("height", pixels.toDp(context, rect.bottom - rect.top))
            bounds.put("x", pixels.toDp(context, rect.left))
            bounds.put("y", pixels.toDp(context, rect.top))
            // Every rect is labelled relative to itself, whatever coordinate space the caller's
            // rect came from.
            bounds.put("relative_to", "self")
            return bounds
        }

        /** Maps WRAP_CONTENT (-2) to 4, MATCH_PARENT (-1) to 3 and fixed sizes to 2. */
        @JvmStatic
        fun layoutType(size: Int): Int {
            // Callers subtract 1, so the values they report are 3, 2 and 1. Any size other than -2
            // or -1, including 0, counts as fixed.
            if (size != -2) {
                if (size != -1) {
                    return 2
                }
                return 3
            }
            return 4
        }
    }
}
