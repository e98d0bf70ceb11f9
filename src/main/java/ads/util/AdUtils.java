/*
 * Collects several independent helpers behind the Provider, InstallObserver, TypeMapper and
 * StockMapper interfaces. Stock records are merged by ticker and ranked in topListings, while
 * computeScore and rankScore turn ranks, momentum and turnover into a 0 to 100 score. Ad overlays
 * go from openAdOverlay either to an explicit ad activity intent or through launchOpenGmsg, which
 * builds a VIEW intent and hands it to launchIntent for the launch and the callback reports.
 * isGoogleSigned compares a package's certificate bytes with known lists and falls back to
 * findMatchingSignature. mode is the only instance field and picks the clock source and whether
 * profile-install results are logged, while the launch paths read shared flags from
 * AdConfig.instance and launchers from Globals.instance.
 */
package ads.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.jalrorio.mobile.model.NumericExtractor;
import com.jalrorio.mobile.model.RecommendationPolicy;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.model.SwitchFunction;
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.internal.ads.am;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.f;
import com.google.android.gms.internal.ads.ie0;
import com.google.android.gms.internal.ads.l90;
import com.google.android.gms.internal.ads.SecureStore;
import com.google.android.gms.internal.ads.wl;

import app.scoring.api.StockMapper;
import app.scoring.api.Stock;
import arrays.ArrayChecks;
import bootstrap.DeviceConstraint;
import bootstrap.FlagsHelper;
import app.bootstrap.SchedulerConfig;
import client.AdCallback;
import client.AdConfig;
import inject.Provider;
import lists.ArrayFixedList;
import lists.FixedList;
import lists.FixedListIterator;
import logging.Log2;
import mapping.StockMapping;
import overlay.ActivityCallback;
import overlay.OpenGmsg;
import overlay.ResultCallback;
import profiles.InstallObserver;
import app.order.recovery.OrderFilter;
import runtime.Globals;
import app.scoring.StockRecord;
import support.IntentLauncher;
import support.LogConfig;
import app.priority.Priority;
import typedefaults.Defaults;
import types.TypeInfo;
import types.TypeMapper;
import app.ui.LongFieldExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class AdUtils implements Provider, InstallObserver, TypeMapper, StockMapper {

    public static AdUtils instance;
    /**
     * Selects behaviour per instance: 6 makes currentTime use the boot clock, 9 silences
     * logDiagnostics and logResult, and every other value takes the default branches.
     */
    public final int mode;

    /**
     * Always sets mode to 28, so instances built from JSON report wall-clock time and log install
     * results.
     */
    public AdUtils(JSONObject obj) {
        this.mode = 28;
        obj.optString("billingPeriod");
        obj.optString("priceCurrencyCode");
        obj.optString("formattedPrice");
        obj.optLong("priceAmountMicros");
        obj.optInt("recurrenceMode");
        obj.optInt("billingCycleCount");
    }

    /**
     * Weighted sum of rank, momentum and turnover signals: a bucket rank inside the top 35 is
     * worth up to 32 points, 24 times the momentum factor of the score is added, and a market rank
     * inside the top 30 is worth up to 12. For example bucketRank 1 gives rankScore 1.0 and the
     * full 32, while bucketRank 18 gives 1 - 17/35 ≈ 0.514, about 16.5 points.
     */
    public static double computeScore(StockRecord r) {
        // Turnover adds up to 20 on a log scale that saturates at 13 digits. Turnover 999999 gives
        // log10(1e6)/13 ≈ 0.46, about 9.2 points, and zero or negative turnover adds nothing.
        // Positive ranks at or below 20, 30 and 20 earn bonuses of 6, 4 and 2. A change of -15% or lower
        // costs a further 18.
        double v = rankScore(r.bucketRank, 35) * 32.0
                + RecommendationPolicy.entryMomentumFactor(r.score) * 24.0
                + rankScore(r.marketRank, 30) * 12.0
                + (r.turnover > 0
                        ? Math.max(0.0, Math.min(1.0, Math.log10(r.turnover + 1.0) / 13.0)) * 20.0
                        : 0.0)
                + ((r.bucketRank > 0 && r.bucketRank <= 20 ? 6.0 : 0.0)
                        + (r.marketRank > 0 && r.marketRank <= 30 ? 4.0 : 0.0)
                        + (r.sectorRank > 0 && r.sectorRank <= 20 ? 2.0 : 0.0))
                - (RecommendationPolicy.upsideChasePenalty(r.score)
                        + (r.score <= -15.0 ? 18.0 : 0.0));
        // Clamps to 0..100 and keeps one decimal: a raw 42.36 becomes 423.6, rounds to 424 and
        // returns 42.4, a raw 105 returns 100.0 and a negative total returns 0.0.
        return Math.round(Math.max(0.0, Math.min(100.0, v)) * 10.0) / 10.0;
    }

    private final void release() {
    }

    private final void handleEvent(int code, Object value) {
    }

    /**
     * Merges records by ticker and returns the best entries, at least one when any survive. Later
     * records in src overwrite the descriptive fields of the merged entry, while counters and
     * times keep the larger value and ranks keep the smaller one.
     */
    public static ArrayList topListings(int limit, ArrayList src) {
        // Keyed by ticker string; HashMap gives no order, so the final sort alone decides the
        // order of the result.
        HashMap m = new HashMap();
        int n = src.size();
        int i = 0;
        while (i < n) {
            Object o = src.get(i);
            i = i + 1;
            StockRecord r = (StockRecord) o;
            // Null entries are skipped, as are tickers that are neither six characters starting
            // with a digit and followed by digits or capital letters, nor seven digits: "005930"
            // and "0001A0" pass, "AAPL" and "12345" do not.
            if ((r != null) && (r.ticker.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})"))) {
                // The first record of a ticker creates the merged entry through
                // SwitchFunction(22); later records with the same ticker update that same entry.
                StockRecord x = (StockRecord) m.computeIfAbsent(r.ticker, new SwitchFunction(22));
                x.ticker = r.ticker;
                java.util.Set ts = x.tags;
                // An empty name does not blank out an earlier one; category and market follow the
                // same rule below.
                if (!r.name.isEmpty()) {
                    x.name = r.name;
                }
                // Tags are replaced, not unioned, so the merged entry carries the tags of the last
                // record seen for that ticker.
                ts.clear();
                ts.addAll(r.tags);
                // These text fields take the last record's values even when those are empty or
                // null.
                x.source = r.source;
                x.sourceDetail = r.sourceDetail;
                x.note = r.note;
                x.reason = r.reason;
                x.status = r.status;
                // The score is only taken together with a positive quote time, so a record without
                // a quote leaves the earlier score in place.
                if (r.quoteTime > 0) {
                    x.quoteTime = r.quoteTime;
                    x.score = r.score;
                }
                x.updatedAt = Math.max(x.updatedAt, r.updatedAt);
                x.turnover = Math.max(x.turnover, r.turnover);
                if (r.sourceTime > 0) {
                    x.sourceTime = r.sourceTime;
                }
                x.mentionCount = Math.max(x.mentionCount, r.mentionCount);
                // Keeps the earliest positive first-seen time: existing 0 and incoming 500 give
                // 500, existing 300 and incoming 0 keep 300, and 300 with 200 give 200.
                x.firstSeenAt = ((x.firstSeenAt <= 0) ? r.firstSeenAt
                        : ((r.firstSeenAt <= 0) ? x.firstSeenAt : Math.min(x.firstSeenAt, r.firstSeenAt)));
                // Math.min keeps the smallest value, including 0 or negative ones, which rankScore
                // scores as unranked; ranks 12 and 0 merge to 0.
                x.bucketRank = Math.min(x.bucketRank, r.bucketRank);
                x.sectorRank = Math.min(x.sectorRank, r.sectorRank);
                x.marketRank = Math.min(x.marketRank, r.marketRank);
                if (!r.category.isEmpty()) {
                    x.category = r.category;
                }
                // The market is normalised first, and only a non-empty normalised value replaces
                // the stored one.
                String mk = ScanResult.normalizeListingMarket(r.market);
                if (!mk.isEmpty()) {
                    x.market = mk;
                }
                // A record without technical data leaves the earlier technical data in place.
                if (r.technical != null) {
                    x.technical = r.technical;
                }
            }
        }
        ArrayList out = new ArrayList(m.values());
        // Drops merged entries that OrderFilter(13) matches before they are ranked.
        out.removeIf(new OrderFilter(13));
        // Sorts by the double from NumericExtractor(5) descending, breaks ties by the long from
        // LongFieldExtractor(6) descending, and then by the SwitchFunction(21) comparator.
        out.sort(Comparator.comparingDouble(new NumericExtractor(5)).reversed()
                .thenComparing(Comparator.comparingLong(new LongFieldExtractor(6)).reversed())
                .thenComparing(new SwitchFunction(21)));
        // The limit is raised to at least 1 and capped by the list size: limit 0 with 5 entries
        // returns 1, limit 10 with 4 entries returns 4, and an empty list returns an empty list.
        // The sublist is copied into a new ArrayList so the result does not view out.
        return new ArrayList(out.subList(0, Math.min(Math.max(1, limit), out.size())));
    }

    /**
     * Linear score from 1.0 for rank 1 down to 1/max for rank max; with max 30, rank 1 gives 1.0,
     * rank 16 gives 0.5 and rank 30 gives about 0.033. Ranks of 0, negative ranks and ranks beyond
     * max score 0.
     */
    public static double rankScore(int r, int max) {
        return ((r > 0) && (r <= max)) ? (1.0 - ((double) (r - 1)) / max) : 0.0;
    }

    /**
     * Starts an ad overlay. When info.r is 4 and info.j is null it does not use the ad activity:
     * it fires the overlay-launch callback and the listener, then opens the OpenGmsg through
     * launchOpenGmsg and drops its result. Otherwise it starts
     * com.google.android.gms.ads.AdActivity with the parcel in a bundle and passes flag on as
     * shouldCallOnOverlayOpened.
     */
    public static final void openAdOverlay(Context ctx, AdOverlayInfoParcel info, boolean flag, ie0 adTracker) {
        if ((info.r == 4) && (info.j == null)) {
            AdCallback callback = info.i;
            if (callback != null) {
                callback.onOverlayLaunch();
            }
            l90 listener = info.B;
            if (listener != null) {
                listener.B();
            }
            Activity activity = info.k.h();
            OpenGmsg gmsg = info.h;
            // The activity from info.k replaces ctx only when the message asks for the launch
            // helper and an activity exists; otherwise the caller's context is used.
            if ((gmsg != null) && (gmsg.useLaunchHelper && (activity != null))) {
                ctx = activity;
            }
            AdUtils adUtils = Globals.instance.adUtils;
            // With a null gmsg, null is passed as the result callback and launchOpenGmsg logs a
            // warning and returns false without launching.
            launchOpenGmsg(ctx, gmsg, info.p, (gmsg != null ? gmsg.resultCallback : null), adTracker, info.x);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(ctx, "com.google.android.gms.ads.AdActivity");
        intent.putExtra("com.google.android.gms.ads.internal.overlay.useClientJar", info.t.k);
        intent.putExtra("shouldCallOnOverlayOpened", flag);
        Bundle bundle = new Bundle(1);
        // The parcel is wrapped in a one-entry Bundle that is stored under the same key it uses
        // inside, so the receiving side must read both with exactly this key.
        bundle.putParcelable("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", info);
        intent.putExtra("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", bundle);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK
        // (268435456), or Android refuses the start.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(268435456);
        }
        wl wl = am.Ve;
        // The am.Ve flag in AdConfig chooses a tracked launch that passes adTracker and info.x; a
        // missing entry would throw NullPointerException when the Boolean is unboxed.
        if ((Boolean) (AdConfig.instance.flags.get(wl))) {
            IntentLauncher launcher = Globals.instance.intentLauncher;
            IntentLauncher.launchWithTracking(ctx, intent, adTracker, info.x);
            return;
        }
        IntentLauncher launcher = Globals.instance.intentLauncher;
        IntentLauncher.launch(ctx, intent);
    }

    /**
     * Launches intent and reports through the callbacks, returning whether it launched. Without
     * the launch helper it launches through IntentLauncher, tracked when am.Ve is set, then calls
     * onLaunched and onLaunchResult(true) and returns true. With the helper it opens the intent's
     * data URI with the extras bundle, reports the helper's integer code through onOpenResult and
     * returns true only for code 5.
     */
    public static final boolean launchIntent(Context context, Intent intent, ActivityCallback activityCallback, ResultCallback resultCallback, boolean useLaunchHelper, ie0 adTracker, String str, Bundle bundle) {
        if (!useLaunchHelper) {
            try {
                // 21 is the length of "Launching an intent: ", so the builder is sized for the
                // prefix plus the URI text.
                LogConfig.logDebug(new StringBuilder(21 + String.valueOf(intent.toURI()).length()).append("Launching an intent: ").append(intent.toURI()).toString());
                wl wl = am.Ve;
                if ((Boolean) (AdConfig.instance.flags.get(wl))) {
                    IntentLauncher launcher = Globals.instance.intentLauncher;
                    IntentLauncher.launchWithTracking(context, intent, adTracker, str);
                } else {
                    IntentLauncher launcher = Globals.instance.intentLauncher;
                    IntentLauncher.launch(context, intent);
                }
                // The callbacks run only after the launch call returns; only
                // ActivityNotFoundException is caught, so any other exception skips both callbacks
                // and propagates.
                if (activityCallback != null) {
                    activityCallback.onLaunched();
                }
                if (resultCallback != null) {
                    resultCallback.onLaunchResult(true);
                }
                return true;
            }
            catch (ActivityNotFoundException activityNotFoundException) {
                String em = activityNotFoundException.getMessage();
                int level = LogConfig.level;
                Log2.warn(em);
                // A missing activity is reported as false to the result callback and to the
                // caller, and onLaunched is not called.
                if (resultCallback != null) {
                    resultCallback.onLaunchResult(false);
                }
                return false;
            }
        }
        int result;
        try {
            Uri parse = intent.getData();
            // Only the intent's data URI and the extras bundle reach the helper; the intent's
            // action, flags and component are not passed.
            result = Globals.instance.intentLauncher.openWithHelper(context, parse, bundle);
            // onLaunched runs whenever the helper returns, even when its code is not 5.
            if (activityCallback != null)
                activityCallback.onLaunched();
        }
        catch (ActivityNotFoundException activityNotFoundException2) {
            String em = activityNotFoundException2.getMessage();
            int level = LogConfig.level;
            Log2.warn(em);
            // A missing activity is reported as code 6, which also makes the method return false.
            result = 6;
        }
        // Unlike the direct path, the helper path reports through onOpenResult with the code and
        // never through onLaunchResult.
        if (resultCallback != null) {
            resultCallback.onOpenResult(result);
        }

        return result == 5;
    }

    /**
     * Decides whether a package is signed with a known certificate, and a null packageInfo returns
     * false. The Play Store and Play services packages use KnownSignatures.allCerts only when a
     * system flag is set, and primaryCerts otherwise; every other package uses allCerts. Below API
     * 28 the single legacy signature is checked, from API 28 the whole signing certificate
     * history. If no certificate can be read, the catch block logs and falls back to
     * findMatchingSignature against KnownSignatures.specs.
     */
    public static final boolean isGoogleSigned(PackageInfo packageInfo) {
        boolean googlePackage = false;
        if (packageInfo != null) {
            if ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName)) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // 129 masks ApplicationInfo.FLAG_SYSTEM (1) and FLAG_UPDATED_SYSTEM_APP (128);
                // either bit is enough.
                if (applicationInfo == null || (applicationInfo.flags & 129) == 0) {
                    googlePackage = false;
                } else {
                    googlePackage = true;
                }
            } else {
                googlePackage = true;
            }
            try {
                FixedList list;
                if (googlePackage) {
                    list = KnownSignatures.allCerts;
                } else {
                    list = KnownSignatures.primaryCerts;
                }
                ArrayFixedList list2 = null;
                // Below API 28 only packageInfo.signatures is available; zero or several
                // signatures give an empty list, which throws below and takes the fallback.
                if (Build.VERSION.SDK_INT < 28) {
                    Signature[] signatureArray = packageInfo.signatures;
                    byte[] byteArray = null;
                    if ((signatureArray != null) && (packageInfo.signatures.length == 1)) {
                        byteArray = packageInfo.signatures[0].toByteArray();
                    }
                    if (byteArray != null) {
                        FixedListIterator emptyIterator = FixedList.EMPTY_ITERATOR;
                        Object[] certs = {byteArray};
                        ArrayChecks.checkElementsNotNull(certs, 1);
                        list2 = new ArrayFixedList(certs, 1);
                    } else {
                        FixedListIterator emptyIterator = FixedList.EMPTY_ITERATOR;
                        list2 = ArrayFixedList.EMPTY;
                    }
                } else if (Build.VERSION.SDK_INT >= 28) {
                    SigningInfo signingInfo = packageInfo.signingInfo;
                    // Multiple signers or a missing history give an empty list, which leads to the
                    // fallback path.
                    if ((signingInfo == null) || (signingInfo.hasMultipleSigners())) {
                        FixedListIterator emptyIterator = FixedList.EMPTY_ITERATOR;
                        list2 = ArrayFixedList.EMPTY;
                    } else if (signingInfo.getSigningCertificateHistory() == null) {
                        FixedListIterator emptyIterator = FixedList.EMPTY_ITERATOR;
                        list2 = ArrayFixedList.EMPTY;
                    } else {
                        FixedListIterator emptyIterator = FixedList.EMPTY_ITERATOR;
                        Object[] certs = new Object[4];
                        Signature[] signatureHistory = signingInfo.getSigningCertificateHistory();
                        int n = signatureHistory.length;
                        int i = 0;
                        int count = 0;
                        // Collects the certificate bytes, growing the array like a list builder.
                        while (i < n) {
                            byte[] certBytes = signatureHistory[i].toByteArray();
                            // getClass() on certBytes throws NullPointerException if toByteArray
                            // returned null, before anything is stored.
                            certBytes.getClass();
                            int capacity = certs.length;
                            int newCount = count + 1;
                            // newCount turns negative only when count was already
                            // Integer.MAX_VALUE, the overflow this guards.
                            if (newCount < 0) {
                                throw new IllegalArgumentException("cannot store more than Integer.MAX_VALUE elements");
                            }
                            int newCapacity;
                            if (newCount <= capacity) {
                                newCapacity = capacity;
                            } else {
                                // Grows by half plus one: a full array of 4 becomes 7 for the
                                // fifth certificate, then 11, then 17.
                                newCapacity = (capacity >> 1) + capacity + 1;
                                if (newCapacity < newCount) {
                                    int highestOneBit = Integer.highestOneBit(count);
                                    newCapacity = highestOneBit + highestOneBit;
                                }
                                // An int overflow in the growth sum gives a negative size, which
                                // is capped at Integer.MAX_VALUE.
                                if (newCapacity < 0) {
                                    newCapacity = Integer.MAX_VALUE;
                                }
                            }
                            if (newCapacity > capacity) {
                                certs = Arrays.copyOf(certs, newCapacity);
                            }
                            certs[count] = certBytes;
                            i++;
                            count = newCount;
                        }
                        // Only the first count slots are exposed, so the spare slots left by
                        // growth stay outside the list.
                        list2 = count == 0 ? ArrayFixedList.EMPTY : new ArrayFixedList(certs, count);
                    }
                } else {
                    throw new IllegalStateException();
                }
                // An empty certificate list becomes an IllegalArgumentException so that it shares
                // the catch path and its fallback lookup.
                if (list2.isEmpty()) {
                    throw new IllegalArgumentException("Unable to obtain package certificate history.");
                }
                // Returns true on the first package certificate that equals, byte for byte, any
                // entry of the chosen known list; the order of both lists only changes how soon
                // the search stops.
                boolean found = false;
                List certList = list2.asList();
                int t = certList.size();
                int i = 0;
                outer:
                while (i < t) {
                    byte[] byteArray = (byte[]) certList.get(i);
                    // A fresh iterator from index 0 is needed for each package certificate,
                    // because the inner loop uses it up.
                    FixedListIterator l = list.listIterator(0);
                    while (l.hasNext()) {
                        if (Arrays.equals(byteArray, (byte[]) l.next())) {
                            found = true;
                            break outer;
                        }
                    }
                    i++;
                }

                if (found) {
                    return true;
                } else {
                    return false;
                }
            } catch (IllegalArgumentException e) {
                Log.i("GoogleSignatureVerifier", "package info is not set correctly");
                // For packages that chose allCerts any spec in KnownSignatures.specs may match,
                // otherwise only specs[0]; no match returns false and a match falls through to
                // return true. The fallback needs exactly one legacy signature.
                if ((googlePackage ? findMatchingSignature(packageInfo, KnownSignatures.specs) : findMatchingSignature(packageInfo, KnownSignatures.specs[0])) == null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Opens an OpenGmsg. A ready-made intent in the message is launched as is; otherwise a VIEW
     * intent is built from the url, an optional MIME type, package, component and decimal flags,
     * adjusted by two AdConfig flags, and launched through launchIntent with the message's
     * launch-helper choice and extras. A null message, a missing URL or an unparsable component
     * name returns false without launching.
     */
    public static final boolean launchOpenGmsg(Context context, OpenGmsg gmsg, ActivityCallback activityCallback, ResultCallback resultCallback, ie0 adTracker, String requestId) {
        if (gmsg == null) {
            int level = LogConfig.level;
            Log2.warn("No intent data for launcher overlay.");
            return false;
        }
        am.a(context);
        Intent gmsgIntent = gmsg.intent;
        // A prepared intent takes priority, and the url, MIME type, package, component and flags
        // fields are then ignored.
        if (gmsgIntent != null ) {
            return launchIntent(context, gmsgIntent, activityCallback, resultCallback, gmsg.useLaunchHelper, adTracker, requestId, gmsg.extras);
        }
        Intent intent = new Intent();
        if (TextUtils.isEmpty(gmsg.url)) {
            int level = LogConfig.level;
            Log2.warn("Open GMSG did not contain a URL.");
            return false;
        }
        // setDataAndType sets both at once, because Intent.setData and Intent.setType each clear
        // the other.
        if (!TextUtils.isEmpty(gmsg.mimeType)) {
            intent.setDataAndType(Uri.parse(gmsg.url), gmsg.mimeType);
        }
        else {
            intent.setData(Uri.parse(gmsg.url));
        }
        intent.setAction("android.intent.action.VIEW");
        if (!TextUtils.isEmpty(gmsg.packageName)) {
            intent.setPackage(gmsg.packageName);
        }
        if (!TextUtils.isEmpty(gmsg.componentName)) {
            // Splits at the first slash only: "a.b/a.b.Main" gives package a.b and class a.b.Main,
            // while a value without a slash yields one part and aborts the launch.
            String[] stringa = gmsg.componentName.split("/", 2);
            if (stringa.length < 2) {
                int level = LogConfig.level;
                Log2.warn("Could not parse component name from open GMSG: ".concat(String.valueOf(gmsg.componentName)));
                return false;
            }
            intent.setClassName(stringa[0], stringa[1]);
        }
        if (!TextUtils.isEmpty(gmsg.intentFlags)) {
            int inta;
            try {
                // Flags are parsed as a decimal int; a non-numeric value such as "0x10" logs a
                // warning and adds 0, which leaves the flags unchanged.
                inta = Integer.parseInt(gmsg.intentFlags);
            }
            catch (NumberFormatException numberFormatException) {
                int level = LogConfig.level;
                Log2.warn("Could not parse intent flags.");
                inta = 0;
            }
            intent.addFlags(inta);
        }
        wl wl1 = am.D5;
        AdConfig adConfigs = AdConfig.instance;
        // When am.D5 is set the intent gets FLAG_ACTIVITY_NEW_TASK and the custom-tabs user
        // opt-out extra, and am.C5 is not read; only when D5 is off can C5 pass the intent through
        // IntentLauncher.prepareIntent.
        if ((Boolean) (adConfigs.flags.get(wl1))) {
            intent.addFlags(268435456);
            intent.putExtra("android.support.customtabs.extra.user_opt_out", true);
        }
        else {
            wl wl2 = am.C5;
            if ((Boolean) (adConfigs.flags.get(wl2))) {
                IntentLauncher launcher = Globals.instance.intentLauncher;
                IntentLauncher.prepareIntent(context, intent);
            }
        }
        return launchIntent(context, intent, activityCallback, resultCallback, gmsg.useLaunchHelper, adTracker, requestId, gmsg.extras);
    }

    /**
     * Returns the first spec equal to the package's only signature, compared through
     * SignatureSpec.equals with a CertificateFingerprint built from the full certificate bytes. A
     * null signature array, or any count other than one, returns null, which callers treat as no
     * match.
     */
    public static SignatureSpec findMatchingSignature(PackageInfo packageInfo, SignatureSpec... verifierArray) {
        Signature[] signatureArray = packageInfo.signatures;
        if (signatureArray == null) {
            return null;
        }
        if (signatureArray.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        CertificateFingerprint fingerprint = new CertificateFingerprint(packageInfo.signatures[0].toByteArray());
        int i = 0;
        while (i < verifierArray.length) {
            if (verifierArray[i].equals(fingerprint)) {
                return verifierArray[i];
            }
            i = i + 1;
        }

        return null;
    }

    @Override
    public TypeInfo provideConfig(String provideConfig) {
        // Ignores the requested name and always returns the same default type.
        return Defaults.DEFAULT_TYPE;
    }

    @Override
    public Stock toStock(f object) {
        // Builds a StockMapping from four fields of the argument; the casts throw
        // ClassCastException if those fields hold other types.
        return new StockMapping((Context)object.i,(String)object.j_3,(SecureStore)object.k,object.h);
    }

    public AdUtils(int i) {
        mode = i;
    }

    /**
     * Mode 6 uses the monotonic time since boot, which wall-clock changes do not affect; every
     * other mode returns epoch milliseconds.
     */
    public long currentTime() {
        switch (mode) {
            case 6:
                return SystemClock.elapsedRealtime();
            default:
                return System.currentTimeMillis();
        }
    }

    @Override
    public void logDiagnostics() {
        // Mode 9 suppresses the diagnostic message; every other mode logs it at debug level.
        switch (this.mode) {
            case 9:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    /**
     * Builds the scheduler configuration: DEFAULT gets 30000 and 86400000 ms with no constraints,
     * HIGHEST 1000 and 86400000 ms, and VERY_LOW 86400000 ms twice with DEVICE_IDLE required. The
     * size check ends in cs.throwIllegalState if Priority declares values missing from the map.
     * The new AdUtils of mode 7 handed along returns wall-clock time from currentTime.
     */
    @Override
    public Object get() {
        final AdUtils as = new AdUtils(7);
        HashMap mapTemp2 = new HashMap<Priority, FlagsHelper>();
        Set<DeviceConstraint> flagsTemp3 = Collections.emptySet();
        if (flagsTemp3 != null) {
            FlagsHelper defaultConfig = new FlagsHelper(30000L, 86400000L, flagsTemp3);
            mapTemp2.put(Priority.DEFAULT, defaultConfig);
            if (flagsTemp3 != null) {
                FlagsHelper highestConfig = new FlagsHelper(1000L, 86400000L, flagsTemp3);
                mapTemp2.put(Priority.HIGHEST, highestConfig);
                if (flagsTemp3 != null) {
                    DeviceConstraint[] deviceConstraintsTemp2 = new DeviceConstraint[1];
                    deviceConstraintsTemp2[0] = DeviceConstraint.DEVICE_IDLE;
                    Set setTemp6 = Collections.unmodifiableSet(new HashSet<DeviceConstraint>(Arrays.asList(deviceConstraintsTemp2)));
                    if (setTemp6 != null) {
                        FlagsHelper veryLowConfig = new FlagsHelper(86400000L, 86400000L, setTemp6);
                        mapTemp2.put(Priority.VERY_LOW, veryLowConfig);
                        if (mapTemp2.keySet().size() >= Priority.values().length) {
                            new HashMap<>();
                            return new SchedulerConfig(as, mapTemp2);
                        }
                        cs.throwIllegalState("Not all priorities have been configured");
                    } else {
                        cs.throwNullPointer("Null flags");
                    }
                } else {
                    cs.throwNullPointer("Null flags");
                }
            } else {
                cs.throwNullPointer("Null flags");
            }
        } else {
            cs.throwNullPointer("Null flags");
        }

        return null;
    }


    /**
     * Mode 9 logs nothing. Otherwise result codes map to names, and code 9 or any unknown code
     * gives an empty message. Codes 6, 7 and 8 log at error level with result cast to Throwable,
     * so callers must pass a Throwable or null for them; other codes log at debug level and ignore
     * result.
     */
    @Override
    public void logResult(int resultCode, Object result) {
        String msg;
        switch (this.mode) {
            case 9:
                break;
            default:
                switch (resultCode) {
                    case 1:
                        msg = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        msg = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        msg = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        msg = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        msg = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        msg = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        msg = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        msg = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        msg = "";
                }

                if ((resultCode == 6) || (resultCode == 7) || (resultCode == 8)) {
                    Log.e("ProfileInstaller", msg, (Throwable)result);
                } else {
                    Log.d("ProfileInstaller", msg);
                }
                break;
        }
    }
}
