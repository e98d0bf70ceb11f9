/*
 * Serves several unrelated roles picked by kind, with payload and count reinterpreted for each: a
 * growable long array (payload long[], count as size), a length-prefixed integer reader, a Base64
 * shingle hasher, a billing override request sender, task and URL result callbacks, a JSON params
 * writer, a brand list printer and a pending-order holder. Each constructor fixes kind and the
 * payload its role needs, so a method only works on an instance built for it; a mismatched payload
 * fails its cast. Static helpers page through KB order inquiries with RequestSender, unwrap each
 * response with unwrapBody and validate fields with readOrderNumber and readQuantity.
 */
package billing.override;

import android.os.Parcel;
import android.util.Base64OutputStream;
import android.util.JsonWriter;

import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.ds0;
import com.google.android.gms.internal.ads.e81;
import com.google.android.gms.internal.ads.ea0;
import com.google.android.gms.internal.ads.ge0;
import com.google.android.gms.internal.ads.gt0;
import com.google.android.gms.internal.ads.i3_2;
import com.google.android.gms.internal.ads.it0;
import com.google.android.gms.internal.ads.le1;
import com.google.android.gms.internal.ads.lq0;
import com.google.android.gms.internal.ads.m2_2;
import com.google.android.gms.internal.ads.nr0;
import com.google.android.gms.internal.ads.pm0;
import com.google.android.gms.internal.ads.q3_2;
import com.google.android.gms.internal.ads.tc;
import com.google.android.gms.internal.ads.ud;
import com.google.android.gms.internal.ads.ui;
import com.google.android.gms.internal.ads.v91;
import com.google.android.gms.internal.ads.vi;
import com.google.android.gms.internal.ads.wb;
import com.google.android.gms.internal.ads.wh0;
import com.google.android.gms.internal.ads.xd;
import com.google.android.gms.internal.ads.xh;
import com.google.android.gms.internal.ads.xn1;
import com.google.android.gms.internal.ads.xw;
import com.google.android.gms.internal.ads.xw0;
import com.google.android.gms.internal.ads.yn1;
import com.google.android.gms.internal.ads.yp0;
import com.google.android.gms.internal.play_billing.u3_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.market.KbBrokerGateway;
import app.market.KbOrderEntry;
import app.market.RequestSender;
import codes.CodeFormatter;
import runtime.Globals;
import support.LogConfig;
import tasks.TaskResult;
import tasks.TaskRunner;
import app.text.TextFormatter;
import util.ErrorListener;
import util.JsonUtils;
import logging.Log2;

public final class OverrideResponseHandler implements i3_2, v91, TaskRunner, ErrorListener {
   /**
    * Selects the branch in onError, u_3 and toString; no other method checks it.
    */
   public final int kind;
   /**
    * Its type and count's meaning depend on the constructor used: size, queue limit, operation
    * code, status code or left block word.
    */
   public Object payload;
   public int count;

   /**
    * For kind 3, brands must hold exactly four ints and are kept by reference; any other length
    * throws IllegalArgumentException whose message includes the length. Every other kind copies
    * the array into an e81, so later changes by the caller do not reach it, and null falls back to
    * e81.j.
    */
   public OverrideResponseHandler(int value, int kind, int[] brands) {
      this.kind = kind;
      switch (kind) {
         case 3: {
            int length = brands.length;
            if (length == 4) {
               this.count = value;
               this.payload = brands;
               return;
            }
            int capacity = TextFormatter.lengthWith(length, 44);
            StringBuilder builder = new StringBuilder(capacity);
            String prefix = tc.a("");
            String suffix = tc.a("");
            String message = builder.append(prefix).append(length).append(suffix).toString();
            throw new IllegalArgumentException(message);
         }
         default: {
            this.count = value;
            e81 list;
            if (brands != null) {
               int[] copy = Arrays.copyOf(brands, brands.length);
               int length = copy.length;
               list = new e81(copy, length);
            } else {
               list = e81.j;
            }
            this.payload = list;
            return;
         }
      }
   }

   /**
    * Walks the day's order pages for both order numbers and returns true only if the last page is
    * reached with each found exactly once and the amended record fits the original: its
    * orgn_ordr_no names the original, the ticker and another field agree, ordr_q equals
    * entry.quantity, and the amended amount is positive and no more than entry.remainingQuantity.
    * A malformed page, duplicate match, bad key or 50 pages without an end gives false.
    */
   public static boolean confirmAmendedOrder(RequestSender sender, LocalDate date, String originalOrderNo,
         String amendedOrderNo, KbOrderEntry entry) throws IOException, InterruptedException,
         NoSuchAlgorithmException, JSONException {
      // BASIC_ISO_DATE gives the eight-digit yyyyMMdd form, which is both sent and compared
      // against each page's ordr_dt.
      String orderDate = date.format(DateTimeFormatter.BASIC_ISO_DATE);
      HashSet seenKeys = new HashSet<>();
      JSONObject originalOrder = null;
      String nextKey = "";
      JSONObject amendedOrder = null;
      for (int page = 0; page < 50; page++) {
         JSONObject body = unwrapBody(sender.send("",
               new JSONObject().put("", "0").put("ordr_dt", orderDate).put("", nextKey)));
         if (body == null) {
            break;
         }
         JSONArray records = body.getJSONArray("Record1");
         // A page whose record count differs from grid_cnt1 is treated as truncated; since
         // readQuantity returns 0 for a bad field, a bad count only passes for an empty list.
         if (!orderDate.equals(body.optString("ordr_dt", "").trim())
               || records.length() != readQuantity("grid_cnt1", body) || body.isNull("")) {
            break;
         }
         for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            String orderNo = readOrderNumber("ordr_no", record);
            if (originalOrderNo.equals(orderNo)) {
               // A second record with the same number makes the match ambiguous, so the check
               // fails at once.
               if (originalOrder != null) {
                  return false;
               }
               originalOrder = record;
            }
            if (amendedOrderNo.equals(orderNo)) {
               if (amendedOrder != null) {
                  return false;
               }
               amendedOrder = record;
            }
         }
         // The decision waits for an empty continuation key, so every page is seen before any
         // match is accepted.
         nextKey = body.optString("", "").trim();
         if (nextKey.isEmpty()) {
            // Last page: both orders must be present and the amended one must point at the original
            if (originalOrder != null && amendedOrder != null
                  && originalOrderNo.equals(readOrderNumber("orgn_ordr_no", amendedOrder))) {
               String code = entry.ticker;
               long orderQuantity = entry.quantity;
               if ("".concat(code).equals(originalOrder.optString("", "").trim())
                     && originalOrder.optString("", "").trim()
                     .equals(amendedOrder.optString("", "").trim())
                     && readQuantity("ordr_q", originalOrder) == orderQuantity
                     && readQuantity("", originalOrder) == 0L) {
                  String amount = amendedOrder.optString("", "").trim();
                  if (amount.matches("")) {
                     // The last three characters are dropped before parsing; for an amount text of
                     // length 8 only its first five characters are parsed.
                     long amended = Long.parseLong(amount.substring(0, amount.length() - 3));
                     if (amended > 0L && amended <= entry.remainingQuantity
                           && readQuantity("", originalOrder) == orderQuantity - amended) {
                        return true;
                     }
                  }
               }
            }
            break;
         }
         // Stops on an empty page, a key longer than 40 characters or a key already seen, so a
         // server that repeats keys cannot loop until the 50-page cap.
         if (records.length() == 0 || nextKey.length() > 40 || !seenKeys.add(nextKey)) {
            break;
         }
      }
      return false;
   }

   /**
    * Collects every pending order for the date into an insertion-ordered map from order number to
    * KbOrderEntry, following continuation keys for up to 50 pages. Returns a kind 10 handler when
    * the list ends cleanly, including an empty first page; after a cs.x call it returns null for
    * an empty later page, an incomplete page, an invalid or duplicate record, a bad key or too
    * many pages, so a partial list is never returned.
    */
   public static OverrideResponseHandler fetchPendingOrders(RequestSender sender, LocalDate date)
         throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
      LinkedHashMap orders = new LinkedHashMap<>();
      HashSet seenKeys = new HashSet<>();
      String nextKey = "";
      int page = 0;
      while (page < 50) {
         JSONObject response = sender.send("",
               new JSONObject().put("", "2").put("ordr_dt", date.format(DateTimeFormatter.BASIC_ISO_DATE))
               .put("", nextKey));
         // An empty first page means no pending orders; on a later page the pages already read may
         // not be the full list, so null is returned.
         if (KbBrokerGateway.isEmptyInquiryResponse("", response)) {
            if (page == 0) {
               return new OverrideResponseHandler(orders);
            }
            cs.x("KB \ubbf8\uccb4\uacb0 \uc870\ud68c \ub2e4\uc74c \ud398\uc774\uc9c0\uac00 \ube44\uc5b4 \uc788\uc5b4 \uc804\uccb4 \ub0b4\uc5ed\uc744 \ud655\uc778\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
            return null;
         }
         JSONObject body = unwrapBody(response);
         JSONArray records = body != null ? body.optJSONArray("Record1") : null;
         // A page is used only when Record1 is an array whose length equals grid_cnt1 and another
         // field is present and non-null.
         if (records != null && records.length() == readQuantity("grid_cnt1", body) && body.has("")
               && !body.isNull("")) {
            for (int index = 0; index < records.length(); index++) {
               JSONObject record = records.getJSONObject(index);
               String orderNo = readOrderNumber("ordr_no", record);
               String code = record.optString("", "").trim();
               if (code.matches("")) {
                  code = code.substring(1);
               } else if (code.matches("")) {
                  code = code.substring(3, 9);
               }
               long pending = readQuantity("", record);
               // Each record needs a code passing the check, a pending quantity from 1 up to its
               // ordr_q and an order number not yet in the map; one bad record discards the whole
               // result, e.g. pending 5 with ordr_q 3.
               if (!code.matches("") || pending <= 0L || pending > readQuantity("ordr_q", record)
                     || orders.containsKey(orderNo)) {
                  cs.x("");
                  return null;
               }
               String type = record.optString("", "").trim();
               String side = !"".equals(type) && !"".equals(type) ? "" : type;
               orders.put(orderNo, new KbOrderEntry(code, pending, readQuantity("ordr_q", record), side));
            }
            nextKey = body.optString("");
            if (nextKey.trim().isEmpty()) {
               return new OverrideResponseHandler(orders);
            }
            // Only a key of at most 40 characters, on a non-empty page and not seen before, moves
            // to the next page; repeats are compared after trimming.
            if (nextKey.length() <= 40 && records.length() != 0 && seenKeys.add(nextKey.trim())) {
               page++;
               continue;
            }
            cs.x("KB \ubbf8\uccb4\uacb0 \uc870\ud68c \ud398\uc774\uc9c0\uac00 \ubc18\ubcf5\ub418\uac70\ub098 \ub204\ub77d\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
            return null;
         }
         cs.x("KB \ubbf8\uccb4\uacb0 \uc870\ud68c \uc751\ub2f5\uc758 \ubaa9\ub85d \ub610\ub294 \ud398\uc774\uc9c0 \uc815\ubcf4\uac00 \ubd88\uc644\uc804\ud569\ub2c8\ub2e4.");
         return null;
      }
      cs.x("KB \ubbf8\uccb4\uacb0 \uc870\ud68c\uac00 \ucd5c\ub300 \ud398\uc774\uc9c0\ub97c \ucd08\uacfc\ud588\uc2b5\ub2c8\ub2e4.");
      return null;
   }

   /**
    * Accepts 1 to 10 digits that are not all zeros, keeping leading zeros: "000123" is returned
    * unchanged, while "000" or "12345678901" give null after a cs.x call naming the key.
    */
   public static String readOrderNumber(String key, JSONObject object) {
      String value = object.optString(key, "").trim();
      if (value.matches("[0-9]{1,10}") && !value.matches("0+")) {
         return value;
      }
      cs.x("KB \uc8fc\ubb38\ubc88\ud638 \ud655\uc778 \ud544\uc694: ".concat(key));
      return null;
   }

   /**
    * Eighteen digits always fit in a long, so parseLong cannot overflow here; anything else,
    * including a signed or empty value, returns 0 after cs.x, which callers cannot tell from a
    * real 0.
    */
   public static long readQuantity(String key, JSONObject object) {
      String value = object.optString(key, "").trim();
      if (value.matches("[0-9]{1,18}")) {
         return Long.parseLong(value);
      }
      cs.x("KB \uc8fc\ubb38 \uc218\ub7c9 \ud544\ub4dc \ud655\uc778 \ud544\uc694: ".concat(key));
      return 0L;
   }

   /**
    * Returns dataBody only when dataHeader and dataBody are both objects, resultCode is "200" and
    * processFlag passes its check; otherwise calls cs.x and returns null, so callers need only a
    * null check.
    */
   public static JSONObject unwrapBody(JSONObject response) {
      if (response != null) {
         JSONObject header = response.optJSONObject("dataHeader");
         JSONObject body = response.optJSONObject("dataBody");
         if (header != null && body != null && "200".equals(header.optString("resultCode", "").trim())
               && "".equals(header.optString("processFlag", "").trim())) {
            return body;
         }
         cs.x("KB \uc8fc\ubb38 \uc751\ub2f5\uc758 \ucc98\ub9ac \uc131\uacf5 \uc5ec\ubd80\ub97c \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
      } else {
         cs.x("KB \uc8fc\ubb38 \uc751\ub2f5\uc774 \ube44\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.");
      }
      return null;
   }

   private final void ignoreError(Throwable error) {}

   /**
    * Sends a one-way override request for the BillingClientCore in payload, with count as the
    * operation code: 2 to 6 name an operation and any other code falls back to
    * QUERY_PRODUCT_DETAILS_ASYNC. The reply arrives later through BillingOverrideCallback, which
    * passes its code to listener; on any failure listener gets 0 at once. Returns the same label
    * either way.
    */
   public String requestBillingOverride(u3_2 listener) {
      BillingClientCore client = (BillingClientCore) this.payload;
      int operation = this.count;

      try {
         com.google.android.gms.internal.play_billing.j_2 service = client.overrideService;
         // With no bound service the thrown NullPointerException is caught below and takes the
         // failure path.
         if (service == null) {
            throw null;
         }

         String packageName = client.appContext.getPackageName();
         String operationName;
         switch (operation) {
            case 2:
               operationName = "LAUNCH_BILLING_FLOW";
               break;
            case 3:
               operationName = "ACKNOWLEDGE_PURCHASE";
               break;
            case 4:
               operationName = "CONSUME_ASYNC";
               break;
            case 5:
               operationName = "IS_FEATURE_SUPPORTED";
               break;
            case 6:
               operationName = "START_CONNECTION";
               break;
            default:
               operationName = "QUERY_PRODUCT_DETAILS_ASYNC";
         }

         BillingOverrideCallback callback = new BillingOverrideCallback(listener);
         xh binder = (com.google.android.gms.internal.play_billing.g_2) service;
         Parcel parcel = binder.y1();
         // Written as package name, operation name, then the callback binder; reordering changes
         // the message the service receives.
         parcel.writeString(packageName);
         parcel.writeString(operationName);
         int ignored = com.google.android.gms.internal.play_billing.f.a;
         parcel.writeStrongBinder(callback);
         try {
            // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is passed and the result comes
            // back only through the callback; the finally block recycles the parcel even if
            // transact throws.
            binder.i.transact(1, parcel, null, 1);
         } finally {
            parcel.recycle();
         }
      } catch (Exception e) {
         // Logs codes 95 and 28 before completing listener with 0, so on failure the caller still
         // gets an answer.
         client.logFailure(95, 28, BillingLogger.overrideError);
         com.google.android.gms.internal.play_billing.s_2.h("BillingClientTesting",
               "An error occurred while retrieving billing override.", e);
         listener.a(0);
      }

      return "billingOverrideService.getBillingOverride";
   }

   /**
    * Builds a Base64 fingerprint of the lines: each is lower-cased, split into words by le1.w, and
    * hashed as six-word shingles, or whole when shorter, into a queue that count sizes and that
    * xn1.D receives as its limit. Each queued item is mapped to bytes by the ui payload and
    * written through Base64. The payload must be the ui from the two-int constructor.
    */
   public String hashStrings(ArrayList lines) {
      StringBuilder builder = new StringBuilder();
      int size = lines.size();

      for (int index = 0; index < size; index++) {
         builder.append(((String) lines.get(index)).toLowerCase(Locale.US));
         builder.append('\n');
      }

      // Joining and splitting again on '\n' turns a line with embedded newlines into several
      // entries, and split drops trailing empty ones.
      String[] entries = builder.toString().split("\n");
      int length = entries.length;
      String result = "";
      if (length == 0) {
         return "";
      }
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
      // Flags 10 combine NO_WRAP and URL_SAFE, giving one unbroken line of URL-safe Base64.
      Base64OutputStream base64Stream = new Base64OutputStream(byteStream, 10);
      int limit = this.count;
      PriorityQueue queue = new PriorityQueue<>(limit, new com.google.android.gms.internal.ads.d(17));

      nextEntry:
      for (int entry = 0; entry < entries.length; entry++) {
         String[] words = le1.w(entries[entry], false);
         if (words.length != 0) {
            int wordCount = words.length;
            // Entries with six or more words are hashed window by window and skip the whole-entry
            // hash below; eight words give windows starting at 0, 1 and 2, since the loop stops
            // once start reaches total - 5 = 3.
            if (wordCount >= 6) {
               // Rolling hash over every window of six words
               long hash = xn1.S(6, words);
               xn1.D(limit, hash, xn1.K(words, 0, 6), 6, queue);
               int start = 1;
               while (true) {
                  int total = words.length;
                  if (start >= total - 5) {
                     continue nextEntry;
                  }
                  int removed = le1.b(words[start - 1]);
                  int added = le1.b(words[start + 5]);
                  String shingle = xn1.K(words, start, 6);
                  long power = xn1.N(16785407L, 5);
                  // Removes the outgoing word's term times power, then shifts the rest by
                  // multiplying by 16785407, all modulo 1073807359; adding the modulus first keeps
                  // the difference non-negative, since the subtracted term is already below it and
                  // Java's % keeps the sign.
                  long shifted = (hash + 1073807359L - (removed + 2147483647L) % 1073807359L * power % 1073807359L)
                        % 1073807359L * 16785407L % 1073807359L;
                  // The incoming word gets the same 2147483647 offset and modulus as the removed
                  // one, so both sides of the window use matching terms.
                  hash = ((added + 2147483647L) % 1073807359L + shifted) % 1073807359L;
                  xn1.D(limit, hash, shingle, total, queue);
                  start++;
               }
            }
            // Entries of one to five words are hashed once, whole.
            xn1.D(limit, xn1.S(wordCount, words), xn1.K(words, 0, wordCount), wordCount, queue);
         }
      }

      Iterator iterator = queue.iterator();

      while (iterator.hasNext()) {
         vi item = (vi) iterator.next();

         try {
            // The first write error skips the remaining items, but the stream is still closed
            // below.
            base64Stream.write(((ui) this.payload).i(item.b));
         } catch (IOException e) {
            int level = LogConfig.level;
            Log2.error("Error while writing hash to byteStream", e);
            break;
         }
      }

      try {
         // Closing flushes the final partial Base64 group; reading byteStream before this would
         // lose the tail.
         base64Stream.close();
      } catch (IOException e) {
         int level = LogConfig.level;
         Log2.error("HashManager: Unable to convert to Base64.", e);
      }

      try {
         byteStream.close();
         result = byteStream.toString();
      } catch (IOException e) {
         int level = LogConfig.level;
         Log2.error("HashManager: Unable to convert to Base64.", e);
      } catch (Throwable e) {
         throw e;
      }

      return result;
   }

   /**
    * Kind 5 drops the error; every other kind reports it under a fixed tag.
    */
   @Override
   public void onError(Throwable error) {
      switch (this.kind) {
         case 5:
            break;
         default:
            Globals.instance.errorReporter.report("BufferingUrlPinger.attributionReportingManager", error);
      }
   }

   /**
    * Kind 5 passes count, formatted by CodeFormatter, and the current time to the ge0 in the xw
    * payload's l field. Other kinds read an lq0 payload: if its config's i0 is false the URL goes
    * straight to request.c with config.x0 and request.e, otherwise a wb event with the time, ad
    * unit, URL and count is wrapped in ea0 and passed to store.a.
    */
   @Override
   public void u_3(Object result) {
      switch (this.kind) {
         case 5: {
            String code = CodeFormatter.format(this.count);
            long currentTimeMillis = System.currentTimeMillis();
            ((ge0) ((xw) this.payload).l).c(code, currentTimeMillis);
            return;
         }
         default: {
            lq0 request = (lq0) this.payload;
            String url = (String) result;
            int value = this.count;
            yp0 config = request.a;
            if (!config.i0) {
               it0 pinger = request.c;
               ds0 listener = request.e;
               pinger.b(url, config.x0, listener, null);
            } else {
               gt0 store = request.d;
               String adUnit = request.b.b;
               long currentTimeMillis = System.currentTimeMillis();
               wb event = new wb(currentTimeMillis, adUnit, url, value);
               wh0 executor = store.a;
               executor.a(new ea0(15, executor, event));
            }
            return;
         }
      }
   }

   /**
    * Treats payload as a long[] sized by count; a full array is doubled before 0 goes in at the
    * old size, so capacity 4 with count 4 becomes capacity 8 with count 5.
    */
   public void appendZero() {
      int size = this.count;
      long[] values = (long[]) this.payload;
      if (size == values.length) {
         this.payload = Arrays.copyOf(values, size + size);
      }

      long[] grown = (long[]) this.payload;
      int index = this.count++;
      grown[index] = 0L;
   }

   /**
    * On success writes the source's bytes into the task result through q3_2 with count as its b
    * field and returns TRUE; a failed task writes nothing and returns FALSE.
    */
   @Override
   public Object runTask(TaskResult task) {
      if (task.isSuccessful()) {
         int value = this.count;
         yn1 source = (ud) this.payload;
         xw0 target = (xw0) task.getResult();
         byte[] bytes = ((xd) source.c()).b();
         q3_2 writer = new q3_2(target, bytes);
         writer.b = value;
         writer.b();
         return Boolean.TRUE;
      } else {
         return Boolean.FALSE;
      }
   }

   // XTEA-style encryption of the block (count, input) with the key in payload, written as a state machine
   public void encryptBlock(int input, byte[] output) {
      // The setup state loads count as left and input as right; the loop then alternates a sum
      // check with a round, the two states swapping by adding or subtracting 799411447, until the
      // check sees sum equal finalSum and jumps to output.
      int state = 1777080124;
      int sum = 0;
      int finalSum = 0;
      int left = 0;
      int right = 0;
      int four = 0;
      int five = 0;
      int three = 0;
      int delta = 0;
      int eleven = 0;
      int twentyFour = 0;
      int sixteen = 0;
      int byteMask = 0;
      int two = 0;
      int eight = 0;
      int six = 0;
      int seven = 0;

      while (true) {
         if (state != 719824015) {
            if (state != 1519235462) {
               if (state != 1777080124) {
                  // Writes left then right big-endian into output[0..7], so output needs at least
                  // eight bytes; masking with 255 and shifting by 24 both ways sign-extends
                  // exactly as a plain byte cast does.
                  output[0] = (byte) (left >> twentyFour);
                  output[1] = (byte) ((left >> sixteen & byteMask) << twentyFour >> twentyFour);
                  output[two] = (byte) ((left >> eight & byteMask) << twentyFour >> twentyFour);
                  output[three] = (byte) ((left & byteMask) << twentyFour >> twentyFour);
                  output[four] = (byte) (right >> twentyFour);
                  output[five] = (byte) ((right >> sixteen & byteMask) << twentyFour >> twentyFour);
                  output[six] = (byte) ((right >> eight & byteMask) << twentyFour >> twentyFour);
                  output[seven] = (byte) ((right & byteMask) << twentyFour >> twentyFour);
                  return;
               }

               left = this.count;
               state -= 1057256109;
               three = 3;
               byteMask = 255;
               seven = 7;
               six = 6;
               two = 2;
               twentyFour = 24;
               eleven = 11;
               delta = 1340169305;
               five = 5;
               four = 4;
               finalSum = -64255200;
               sixteen = 16;
               eight = 8;
               right = input;
               sum = 0;
               continue;
            }

            // payload must be an int[] of at least four words, since both key indexes are masked
            // with 3.
            int[] key = (int[]) this.payload;
            // left mixes in the key word picked by the old sum; sum then advances by delta, and
            // right mixes in the word picked by the new sum.
            left += (right << four ^ right >>> five) + right ^ sum + key[sum & three];
            sum += delta;
            right += key[sum >>> eleven & three] + sum ^ (left << four ^ left >>> five) + left;
            state -= 799411447;
            continue;
         }

         // Trace: setup 1777080124 minus 1057256109 is 719824015, the check; adding 799411447
         // gives 1519235462, the round, which subtracts it back. doneState is 719824015 -
         // 235787554 = 484036461, matching no named state, so it falls to the output branch.
         int doneState = -235787554 + state;
         state += 799411447;
         if (sum == finalSum) {
            state = doneState;
         }
      }
   }

   // Reads a variable-length integer whose length is given by the leading one bit of the first byte
   public long readVarLong(m2_2 input) throws IOException {
      // payload is cast to pm0; its array a takes the first byte at index 0 and the extra bytes
      // from index 1 on.
      pm0 buffer = (pm0) this.payload;
      byte[] data = buffer.a;
      int index = 0;
      input.D(data, 0, 1, false);
      int first = buffer.a[0] & 0xff;
      // A zero first byte has no marker bit, so Long.MIN_VALUE is returned and count does not
      // move.
      if (first != 0) {
         int marker = 128;
         int extraBytes = 0;
         int length;
         // Leading zero bits give the extra byte count: 0x40 has one, so marker ends at 64,
         // extraBytes is 1 and length 2.
         while (true) {
            length = extraBytes + 1;
            if ((first & marker) != 0) {
               break;
            }
            marker >>= 1;
            extraBytes = length;
         }

         // Clears the marker bit and appends the extra bytes big-endian: first 0x41 then 0x02
         // gives 1, then (1 << 8) + 2 = 258.
         int value = first & ~marker;
         input.D(buffer.a, 1, extraBytes, false);
         while (index < extraBytes) {
            index++;
            value = (buffer.a[index] & 0xff) + (value << 8);
         }

         // count adds up the bytes consumed across calls, acting as the read position.
         this.count += length;
         return value;
      }
      return Long.MIN_VALUE;
   }

   /**
    * Writes "params" holding "firstline" with "code" set to count; the header map is written after
    * firstline closes but before params does, so its entries land inside params.
    */
   @Override
   public void c(JsonWriter writer) throws IOException {
      int code = this.count;
      Map headers = (Map) this.payload;
      writer.name("params").beginObject();
      writer.name("firstline").beginObject();
      writer.name("code").value(code);
      writer.endObject();
      JsonUtils.writeMap(writer, headers);
      writer.endObject();
   }

   /**
    * Appends after count, growing to the larger of double capacity and the exact need: capacity 4,
    * count 3 and six values give newSize 9 and capacity max(8, 9) = 9.
    */
   public void appendAll(long[] values) {
      int size = this.count;
      int length = values.length;
      int newSize = size + length;
      long[] current = (long[]) this.payload;
      int capacity = current.length;
      if (newSize > capacity) {
         this.payload = Arrays.copyOf(current, Math.max(capacity + capacity, newSize));
      }

      System.arraycopy(values, 0, (long[]) this.payload, this.count, length);
      this.count = newSize;
   }

   /**
    * Only 0 to count - 1 is readable, so spare capacity past count is refused too; otherwise cs.z
    * gets the message and 0 is returned.
    */
   public long getLongAt(int index) {
      if (index >= 0 && index < this.count) {
         return ((long[]) this.payload)[index];
      }
      int size = this.count;
      int indexLength = String.valueOf(index).length();
      int sizeLength = String.valueOf(size).length();
      // The builder is sized as both number lengths plus 24, the length of "Invalid index " (14)
      // and ", size is " (10).
      cs.z(TextFormatter.joinPairs(new StringBuilder(indexLength + 24 + sizeLength), "Invalid index ", index,
            ", size is ", size));
      return 0L;
   }

   /**
    * Kind 1 reader for readVarLong, with count starting at 0 as the read position.
    */
   public OverrideResponseHandler() {
      this.kind = 1;
      this.payload = new pm0(8);
   }

   public OverrideResponseHandler(int value, int kind, Object payload) {
      this.kind = kind;
      this.payload = payload;
      this.count = value;
   }

   /**
    * Kind 6 allocates a long[] of capacity value and leaves count 0, so the array starts empty;
    * other kinds keep value as count, the limit hashStrings uses, with a ui(1) payload.
    */
   public OverrideResponseHandler(int value, int kind) {
      this.kind = kind;
      switch (kind) {
         case 6:
            this.payload = new long[value];
            return;
         default:
            this.payload = new ui(1);
            this.count = value;
            return;
      }
   }

   /**
    * Kind 10 result of fetchPendingOrders; count holds the map size at construction.
    */
   public OverrideResponseHandler(LinkedHashMap orders) {
      this.kind = 10;
      this.payload = orders;
      this.count = orders.size();
   }

   public OverrideResponseHandler(String text) {
      this.kind = 11;
      this.payload = text;
      this.count = 0;
   }

   /**
    * Throws NullPointerException for null bytes but keeps neither them nor any payload, setting
    * count to 1.
    */
   public OverrideResponseHandler(byte[] bytes) {
      this.kind = 11;
      Objects.requireNonNull(bytes);
      this.payload = null;
      this.count = 1;
   }

   /**
    * Only kind 2 prints the brand list; 37 is the length of "UnsupportedBrands{major=" (24) plus
    * ", compatible=" (13), and the extra 1 is the closing brace.
    */
   @Override
   public String toString() {
      switch (this.kind) {
         case 2: {
            e81 brands = (e81) this.payload;
            ArrayList names = new ArrayList<>(brands.i);

            for (int index = 0; index < brands.i; index++) {
               names.add(nr0.a(brands.a(index)));
            }

            String major = nr0.a(this.count);
            String compatible = names.toString();
            int capacity = TextFormatter.lengthWithText(major.length() + 37, 1, compatible);
            return new StringBuilder(capacity).append("UnsupportedBrands{major=").append(major)
                  .append(", compatible=").append(compatible).append("}").toString();
         }
         default:
            return super.toString();
      }
   }

   /**
    * Kind 12 for the JSON writer: count becomes the firstline code and headers the extra params
    * entries.
    */
   public OverrideResponseHandler(int value, Map headers) {
      this.kind = 12;
      this.count = value;
      this.payload = headers;
   }
}
