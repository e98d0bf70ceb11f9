/*
 * Static helpers for a client that queries market data, and for its ad requests. toErrorInfo turns
 * a failure's cause chain into a user-facing AnalysisResult with a numeric category. Other helpers
 * read request Bundles into requester-type strings and codes, classify ad requests, post events
 * when a config flag allows, check named features and format times in Seoul time.
 * getOrCreateManager is the only helper here that writes shared state: it lazily creates the
 * single ConnectionManager kept in the static manager field.
 */
package app.prewarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import app.factory.EventRunnable;
import app.profile.FeatureEntry;
import app.profile.FeatureRegistry;
import app.profile.FeatureSet;
import items.ItemIterator;
import items.ItemSource;
import results.AnalysisResult;
import client.AdConfig;
import adrequest.AdIdentifier;
import adrequest.QueryInfo;

import com.google.android.gms.internal.ads.am;
import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.iq0;
import com.google.android.gms.internal.ads.ne0;
import com.google.android.gms.internal.ads.wl;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.json.JSONObject;

/*
  Assorted static helpers
*/
public abstract class ApiHelpers {

  /**
   * Default timeout of 30 000 ms, i.e. 30 seconds; public and mutable, so any caller can change it
   * for all users.
   */
  public static long timeoutMillis = 30000;

  public static int maxRetries = 3;

  /**
   * Volatile so that a write from one thread is seen by readers on other threads without locking.
   */
  public static volatile boolean enabled = true;

  /**
   * Set only inside the synchronized getOrCreateManager; stays null until the first call.
   */
  public static ConnectionManager manager;

  // Return true if the count for the key reached 2 within three hours after the recorded time
  public static boolean hasRecentCount(
    long timeMillis, String requestHash, JSONObject countMeta
  ) {
    // A missing "counts" object or "at" value (optLong gives 0) makes the method return false.
    final JSONObject counts = countMeta.optJSONObject("counts");

    final long at = countMeta.optLong("at");
    final long age = timeMillis - at;

    // The window is 10 800 000 ms; for example, at = 1 000 and timeMillis = 10 801 000 gives age
    // 10 800 000, still inside, while a recorded time later than timeMillis is rejected.
    if (at > 0 && timeMillis >= at && age <= 3L * 60L * 60L * 1000L && counts != null) {
      return counts.optInt(requestHash) >= 2;
    }

    return false;
  }

  public static AnalysisResult toErrorInfo(Exception error,
                                           boolean clientIdSource) {

    final StringBuilder builder = new StringBuilder();
    Throwable throwable = error;

    // Walks at most six levels of the cause chain; a null message is appended as "null".
    for (int i = 0; throwable != null && i < 6; i++, throwable = throwable.getCause()) {
      builder.append(throwable.getClass().getSimpleName())
        .append(' ').append(throwable.getMessage()).append(' ');
    }

    // Upper-casing with Locale.ROOT makes the Latin markers match regardless of case, and the
    // Korean markers are unaffected.
    final String flattenedError = builder.toString().toUpperCase(Locale.ROOT);

    // The first matching block wins, so order matters: this check runs before the broader
    // "UNAUTHORIZED" check below, which would also match these markers.
    if (
      flattenedError.contains("KRX_KEY_UNAUTHORIZED")
        || flattenedError.contains("KRX_SERVICE_FORBIDDEN")
    ) return new AnalysisResult(
      "운영 서버 자료 승인 확인 필요",
      2,
      "KRX 자료 사용 권한을 운영자가 확인해야 합니다. 개인 증권사 키를 바꾸거나 앱을 재설치할 필요는 없습니다.",
      false
    );

    // For example, an exception message holding both "HTTP 401" and "timeout" is reported as an
    // authorization problem, not a delay, because this block comes first.
    if (
      flattenedError.contains("APTR0058")
        || flattenedError.contains("TOKEN_EXPIRED")
        || flattenedError.contains("INVALID_TOKEN")
        || flattenedError.contains("UNAUTHORIZED")
        || flattenedError.contains("HTTP 401")
        || flattenedError.contains("HTTP 403")
        || flattenedError.contains("APP KEY")
        || flattenedError.contains("APP SECRET")
        || flattenedError.contains("인증")
        || flattenedError.contains("만료")
    ) return clientIdSource
      ? new AnalysisResult(
        "공개 시세 제공처 연결 확인 필요",
        3,
        "공개 시세 제공처가 조회를 거절했습니다. 개인 증권사 키를 변경할 문제는 아닙니다. 잠시 후 다시 확인하고 계속되면 설정에서 진단 로그를 저장해 문의해 주세요.",
        false
      )
      : new AnalysisResult(
        "계좌 연결 확인 필요",
        1,
        "설정의 계좌·투자 환경에서 증권사, 실전/모의 구분, 계좌와 API 사용기간을 확인한 뒤 연결 테스트를 해 주세요. 인증키를 고객지원 채팅에 보내지 마세요.",
        true
      );

    if (
      flattenedError.contains("UNKNOWNHOST")
        || flattenedError.contains("UNABLE TO RESOLVE HOST")
        || flattenedError.contains("NO ADDRESS ASSOCIATED")
        || flattenedError.contains("CONNECTEXCEPTION")
        || flattenedError.contains("NETWORK IS UNREACHABLE")
        || flattenedError.contains("오프라인")
    ) return new AnalysisResult(
      "서버에 연결하지 못했습니다",
      4,
      "인터넷 연결을 확인한 뒤 다시 조회하세요. 저장된 자료가 있다면 마지막 조회 시점의 값이며 새 시세가 아닙니다.",
      false
    );

    // "THROTTL" is a prefix, so it catches both "THROTTLED" and "THROTTLING".
    if (
      flattenedError.contains("EGW00201")
        || flattenedError.contains("EGW00215")
        || flattenedError.contains("THROTTL")
        || flattenedError.contains("HTTP 429")
        || flattenedError.contains("초당")
        || flattenedError.contains("QUOTA_EXCEEDED")
    ) return new AnalysisResult(
      "조회 요청이 몰리고 있습니다",
      6,
      "추가 요청을 잠시 멈추고 1분 뒤 다시 조회하세요. 반복해서 누르면 복구가 늦어질 수 있습니다.",
      false
    );

    // For example, a SocketTimeoutException with message "connect timed out" flattens to
    // "SOCKETTIMEOUTEXCEPTION CONNECT TIMED OUT ", misses the earlier checks and lands here as
    // category 5.
    if (
      flattenedError.contains("TIMEOUT")
        || flattenedError.contains("TIMED OUT")
        || flattenedError.contains("EGW00300")
        || flattenedError.contains("GATEWAY")
        || flattenedError.contains("HTTP 502")
        || flattenedError.contains("HTTP 503")
        || flattenedError.contains("시간 초과")
        || flattenedError.contains("조회 지연")
    ) return new AnalysisResult(
      "자료 응답이 지연되고 있습니다",
      5,
      "서버가 응답하지 않았습니다. 잠시 후 다시 조회하세요. 저장된 자료와 새 조회 결과를 구분해 확인해 주세요.",
      false
    );

    if (
      flattenedError.contains("NO_DATA")
        || flattenedError.contains("EMPTY_RESULT")
        || flattenedError.contains("자료 없음")
        || flattenedError.contains("데이터 없음")
    ) return new AnalysisResult(
      "조회된 자료가 없습니다",
      7,
      "조회 범위와 기준일을 확인하세요. 휴장일에는 최근 거래일 자료를 확인하고, 잔고가 비어 있는지와 조회 실패를 구분해 주세요.",
      false
    );

    // Category 8 is the fallback for any failure that no marker above matched, including a null
    // error.
    return new AnalysisResult(
      "자료를 불러오지 못했습니다",
      8,
      "잠시 후 다시 조회하세요. 계속되면 설정에서 진단 로그를 저장해 문의해 주세요. 이 알림만으로 계좌나 운용 설정이 변경되지는 않습니다.",
      false
    );
  }

  /**
   @param key The key associated with the required Bundle.
   @return The Bundle associated with the given key, or null if not found.
   */
  public static final Bundle getRequiredBundle(
    final Bundle bundle, final String key
  ) {
    Bundle value = bundle.getBundle(key);
    // The missing value is only logged; null is still returned, so callers must handle it.
    if (value == null) {
      cs.v("No valid saved state was found for the key '" + key + "'." +
        " It may be missing, null, or not of the expected type." +
        " This can occur if the value was saved with a different type or if the saved state was modified unexpectedly."
      );
    }
    return value;
  }

  public static boolean isFeatureEnabled(final String featureName) {
    // Touches the registry so its static state is initialized
    FeatureSet services = FeatureRegistry.defaultSet;
    // Several entries may share one name; all of them are gathered before deciding.
    Set featureSet = Collections.unmodifiableSet(FeatureEntry.entries);

    Set namedServices = new HashSet();
    for (FeatureEntry feature : (Collection<FeatureEntry>) featureSet) {
      if (feature.name.equals(featureName)) {
        namedServices.add(feature);
      }
    }

    if (namedServices.isEmpty()) {
      // An unregistered name is treated as a programming error rather than as a disabled feature.
      throw new RuntimeException("Unknown feature ".concat(featureName));
    }
    for (FeatureEntry value : (Set<FeatureEntry>) namedServices) {
      // One matching entry supported by either the framework or the WebView is enough to return
      // true.
      if (value.isSupportedByFramework() || value.isSupportedByWebView()) {
        return true;
      }
    }
    return false;
  }

  public static List singletonList(Object element) {
    List list = Collections.singletonList(element);
    return list;
  }

  public static Stream streamItems(final ItemSource source, final Class type) {
    Iterator iterator = new ItemIterator(source, type);
    // The stream is sequential (false) and has unknown size; it reports itself as distinct,
    // ordered and free of nulls.
    return StreamSupport.stream(
      Spliterators.spliteratorUnknownSize(iterator, Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.NONNULL), false);
  }

  public static String formatKoreanTime(final String prefix, final long timeMillis) {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe; for
    // example, prefix "P" and timeMillis 0 give "P 01/01 09:00 (한국시간)", since Seoul is UTC+9.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.KOREA);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
    return prefix + " " + simpleDateFormat.format(new Date(timeMillis)) + " (한국시간)";
  }

  /**
   * The class lock makes concurrent first calls create just one manager; later calls ignore their
   * context and intent.
   */
  public static synchronized ConnectionHandler getOrCreateManager(
    final Context context, final Intent intent) {
    if (manager == null) {
      // The application context is stored rather than the caller's context, which may be an
      // activity.
      ConnectionManager connectionManager = new ConnectionManager(context.getApplicationContext(), intent);
      connectionManager.callback = new ConnectionCallback(connectionManager);
      connectionManager.client.listeners.add(connectionManager);
      manager = connectionManager;
    }
    return manager;
  }

  /**
   * Checks only the first length slots, so a length larger than the array throws an index
   * exception; for example, [a, null, b] with length 3 reports "at index 1".
   */
  public static void checkNoNullElements(final Object[] objects, int length) {
    int index = 0;
    while (index < length) {
      if (objects[index] == null) {

        StringBuilder builder = new StringBuilder("at index ");
        builder.append(index);

        cs.throwNullPointer(builder.toString());
        break;
      }
      index++;
    }
  }

  public static String normalizeRequesterType(String value) {
    // Both null and "" give "unspecified"; an unknown value such as "requester_type_9" is returned
    // unchanged.
    if (TextUtils.isEmpty(value)) {
      return "unspecified";
    }
    switch (value) {
      case "requester_type_0":
        return "0";
      case "requester_type_1":
        return "1";
      case "requester_type_2":
        return "2";
      case "requester_type_3":
        return "3";
      case "requester_type_4":
        return "4";
      case "requester_type_5":
        return "5";
      case "requester_type_6":
        return "6";
      case "requester_type_7":
        return "7";
      case "requester_type_8":
        return "8";
      default:
        return value;
    }
  }

  public static String getQueryInfoType(QueryInfo queryInfo) {
    String string = "unspecified";
    if (queryInfo != null) {
      Bundle bundle = queryInfo.extras;
      if (bundle != null) {
        // With extras present but no "query_info_type" key this returns null, not "unspecified".
        return bundle.getString("query_info_type");
      }
    }
    return string;
  }

  public static int getRequesterTypeCode(Bundle bundle) {
    Bundle nestedBundle;

    // Settings nested under the AdMob adapter key take precedence over the outer Bundle.
    if ((nestedBundle = bundle.getBundle("com.google.ads.mediation.admob.AdMobAdapter")) != null) {
      bundle = nestedBundle;
    }

    String requesterType;

    if (!TextUtils.isEmpty(requesterType = bundle.getString("query_info_type"))) {
      // Codes are shifted so that 2 is never used by a known type: "requester_type_0" gives 1, and
      // "requester_type_N" for N from 1 to 8 gives N + 2 (for example type_3 gives 5).
      switch (requesterType) {
        case "requester_type_0":
          return 1;
        case "requester_type_1":
          return 3;
        case "requester_type_2":
          return 4;
        case "requester_type_3":
          return 5;
        case "requester_type_4":
          return 6;
        case "requester_type_5":
          return 7;
        case "requester_type_6":
          return 8;
        case "requester_type_7":
          return 9;
        case "requester_type_8":
          return 10;
      }
    }

    // Reached for a missing, empty or unrecognized type.
    return 2;
  }

  public static void postEventIfEnabled(final ne0 helper, final String event, final Pair... jsonPairs) {
    final wl flag = am.X7;
    final Object enabled = AdConfig.instance.flags.a(flag);

    // The flag value must be a non-null Boolean, since the cast and unboxing fail otherwise.
    if (!(Boolean) enabled) {
      return;
    }

    final Executor executor = ay.a;

    final Runnable operation = new EventRunnable(2, helper, event, jsonPairs);

    // The event runs later on the executor, so this method returns before it is posted.
    executor.execute(operation);
  }

  /**
   * Classifies the request: 2 when the request is flagged, otherwise 1 when neither the
   * identifier nor the request params are present, 5 when both are, 3 when only the
   * identifier is and 4 when only the request params are.
   */
  public static int classifyRequest(iq0 requestHelper) {
    if (requestHelper.s) {
      return 2;
    }

    // requestHelper.d must be non-null for the field reads below.
    QueryInfo queryInfo = requestHelper.d;

    AdIdentifier adClassificationList = queryInfo.adIdentifier;

    String advancedRequestParams = queryInfo.requestParams;

    if (adClassificationList == null && advancedRequestParams == null) {
      return 1;
    }
    if (adClassificationList != null && advancedRequestParams != null) {
      return 5;
    }
    if (adClassificationList != null) {
      return 3;
    }
    return 4;
  }
}
