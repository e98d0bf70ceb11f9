/*
 * Implements BrokerGateway against a broker's HTTP API. The request-based methods build a JSON
 * body keyed by a TR code and pass it to tr, which spaces calls, attaches a bearer token it reuses
 * or reissues, and checks rsp_cd; fetchMarketSnapshot instead averages scores from KrxSupport.
 * Responses are read by named output blocks through the lenient helpers optLong, optDouble and
 * first, which fall back across several keys and return 0 or an empty string. State shared across
 * calls is lastRequestMillis plus three token entries in the SecureStore, each read and written
 * under the instance lock. Checked failures inside tr and the non-throwing overrides escape
 * unchecked through sneakyThrow.
 */
package app.market;

import android.content.Context;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.CandleSeries;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PriceCandle;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.SecureStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import app.dispatch.CheckBoxClickListener;
import app.scoring.StockRecord;
import app.text.TextFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is meant to be shared: both the request spacing and the token cache synchronize on
 * it.
 */
public final class LsBrokerGateway implements BrokerGateway {
    public final Context context;
    /**
     * Holds the ls_access_token, ls_token_expires_at and ls_token_fingerprint entries that tr
     * reads and rewrites.
     */
    public final SecureStore preferences;
    /**
     * Time of the last request start in epoch ms, read and set only inside synchronized(this) in
     * tr.
     */
    public long lastRequestMillis;

    /**
     * Keeps the application context rather than the application, for
     * KrxSupport.loadSectorRecommendations.
     */
    public LsBrokerGateway(SecureStore preferences, AvsApplication application) {
        this.preferences = preferences;
        this.context = application.getApplicationContext();
    }

    /**
     * Makes two requests, t0424 for holdings and CSPAQ12200 for cash, and merges them; positions
     * with zero remaining janqty are skipped and every amount except the profit fields is made
     * non-negative.
     */
    @Override
    public AccountSnapshot fetchAccountSnapshot(AccountConfig cfg) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        requireLs(cfg);
        // Fixed query flags for t0424; cts_expcode is sent empty, so only the first page of
        // holdings is read.
        JSONObject rssBody=new JSONObject().put("prcgb","").put("chegb","2").put("dangb","0").put("charge","1").put("cts_expcode","");
        JSONObject response=tr(cfg,"/stock/accno","t0424",new JSONObject().put("t0424InBlock",rssBody),null);
        JSONObject summary=response.optJSONObject("t0424OutBlock");
        if(summary==null){cs.x("LS 보유잔고 응답이 없습니다.");return null;}
        List<Position> positions=new ArrayList<>();
        JSONArray balances=response.optJSONArray("t0424OutBlock1");
        if(balances!=null)for(int i=0;i<balances.length();i++){
            JSONObject row=balances.optJSONObject(i);
            if(row==null||Math.abs(optLong(row,"janqty"))<=0)continue;
            // Price uses price, falling back to pamt when price is empty or unparsable.
            positions.add(new Position(first(row,"expcode"),first(row,"hname"),Math.abs(optLong(row,"janqty")),Math.abs(optLong(row,"price","pamt")),Math.abs(optLong(row,"appamt")),optLong(row,"dtsunik"),optDouble(row,"sunikrt")));
        }
        JSONObject deposit=tr(cfg,"/stock/accno","CSPAQ12200",new JSONObject().put("CSPAQ12200InBlock1",new JSONObject().put("BalCreTp","1")),null).optJSONObject("CSPAQ12200OutBlock2");
        // Throws through cs.x unless the deposit block carries Dps or MnyOrdAbleAmt.
        if(deposit==null||(!deposit.has("Dps")&&!deposit.has("MnyOrdAbleAmt"))){cs.x("LS 주문가능 현금 응답이 없습니다.");return null;}
        // Cash comes from Dps, or MnyOrdAbleAmt when Dps is absent; evaluation prefers tappamt
        // over sunamt1.
        long evaluation=Math.abs(optLong(summary,"tappamt","sunamt1")),cash=Math.abs(optLong(deposit,"Dps","MnyOrdAbleAmt")),total=Math.abs(optLong(deposit,"DpsastTotamt"));
        return new AccountSnapshot(cash,total,Math.abs(optLong(summary,"mamt")),evaluation,optLong(summary,"tdtsunik"),optDouble(summary,"sunikrt"),System.currentTimeMillis(),positions);
    }

    /**
     * Rejects a non-positive reference price before any request is made.
     */
    @Override
    public CashBuyingPower fetchBuyingPower(AccountConfig cfg,String ticker,long price)throws IOException,InterruptedException,NoSuchAlgorithmException,TradingException,JSONException{
        requireLs(cfg); if(price<=0)throw new TradingException("매수 기준가격 미확인");
        // IsuNo gets an A prefix unless the ticker already starts with A, so 005930 and A005930
        // both send A005930; a null ticker goes to TextFormatter.concat as is.
        JSONObject response=tr(cfg,"/stock/accno","CSPBQ00200",new JSONObject().put("CSPBQ00200InBlock1",new JSONObject().put("RecCnt",1).put("BnsTpCode","2").put("IsuNo",ticker==null||!ticker.startsWith("A")?TextFormatter.concat("A",ticker):ticker).put("OrdPrc",price)),null).optJSONObject("CSPBQ00200OutBlock2");
        // Both values are read from CSPBQ00200OutBlock2 through OrderSupport.parseRequiredLong; a
        // missing output block is passed on as null.
        return new CashBuyingPower(OrderSupport.parseRequiredLong("MgnRat100MnyOrdAbleAmt",response),OrderSupport.parseRequiredLong("MgnRat100MnyOrdAbleQty",response),price,true);
    }

    @Override
    public List<PriceCandle> fetchCandles(AccountConfig cfg,String ticker,int count,ChartInterval interval)throws IOException,InterruptedException,NoSuchAlgorithmException,JSONException{
        requireLs(cfg);
        // A null interval is treated as daily.
        ChartInterval chartInterval=interval==null?ChartInterval.DAY:interval;
        if(chartInterval.isIntraday()){
            // Asks for enough ticks to build the wanted bars, capped at 500: 30 bars of 5 minutes
            // request 150 ticks, while 200 such bars would need 1000 and are capped to 500.
            int wanted=Math.max(1,count),requestedTicks=Math.min(500,wanted*Math.max(1,chartInterval.minuteSpan));
            JSONObject body=new JSONObject().put("t1302InBlock",new JSONObject().put("shcode",stripPrefix(ticker)).put("gubun","0").put("time","").put("cnt",requestedTicks));
            JSONArray rows=tr(cfg,"/stock/market-data","t1302",body,null).optJSONArray("t1302OutBlock1");
            // Intraday rows carry only a time, so every candle is stamped with today's Seoul date.
            List<PriceCandle> raw=new ArrayList<>(); String date=LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE);
            // Walks rows from last to first, reversing the response order; a chetime such as
            // 09:31:05 becomes 093105 after today's eight-digit date, and times under six digits
            // become 000000.
            if(rows!=null)for(int i=rows.length()-1;i>=0;i--){JSONObject row=rows.optJSONObject(i);if(row==null)continue;String time=first(row,"chetime").replaceAll("[^0-9]",""); raw.add(new PriceCandle(date+(time.length()>=6?time.substring(0,6):"000000"),Math.abs(optLong(row,"open")),Math.abs(optLong(row,"high")),Math.abs(optLong(row,"low")),Math.abs(optLong(row,"close","price")),Math.abs(optLong(row,"cvolume","volume"))));}
            // Raw tick candles are grouped into minuteSpan buckets and trimmed to the wanted count
            // by CandleSeries.
            return CandleSeries.aggregateByMinutes(raw,chartInterval.minuteSpan,wanted);
        }
        // Daily charts look back 6 months; weekly and any other non-intraday interval look back
        // 180 months.
        String end=LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE),start=LocalDate.now(ZoneId.of("Asia/Seoul")).minusMonths(chartInterval==ChartInterval.DAY?6:180).format(DateTimeFormatter.BASIC_ISO_DATE);
        // gubun is 2 for DAY, 3 for WEEK and 4 otherwise; qrycnt is clamped to 1..500.
        JSONObject body=new JSONObject().put("t1305InBlock",new JSONObject().put("shcode",stripPrefix(ticker)).put("gubun",chartInterval==ChartInterval.DAY?"2":(chartInterval==ChartInterval.WEEK?"3":"4")).put("qrycnt",Math.max(1,Math.min(count,500))).put("ncnt",1).put("sdate",start).put("edate",end).put("cts_date",""));
        JSONArray rows=tr(cfg,"/stock/market-data","t1305",body,null).optJSONArray("t1305OutBlock1");
        List<PriceCandle> candles=new ArrayList<>();
        // Reverses row order and stops once count candles are collected, so a count of 0 or less
        // returns an empty list.
        if(rows!=null)for(int i=rows.length()-1;i>=0&&candles.size()<count;i--){JSONObject row=rows.optJSONObject(i);if(row!=null)candles.add(new PriceCandle(first(row,"date"),Math.abs(optLong(row,"open")),Math.abs(optLong(row,"high")),Math.abs(optLong(row,"low")),Math.abs(optLong(row,"close","price")),Math.abs(optLong(row,"jdiff_vol","volume"))));}
        return candles;
    }

    /**
     * Daily-interval shortcut over fetchCandles.
     */
    @Override public List<PriceCandle> fetchChart(AccountConfig cfg,String ticker,int count)throws IOException,InterruptedException,NoSuchAlgorithmException,JSONException{return fetchCandles(cfg,ticker,count,ChartInterval.DAY);}

    /**
     * Returns the t1102OutBlock object, or an empty JSONObject when the block is missing; request
     * errors leave unchecked through sneakyThrow.
     */
    @Override public JSONObject fetchQuoteJson(AccountConfig cfg,String ticker){
        try{requireLs(cfg);JSONObject response=tr(cfg,"/stock/market-data","t1102",new JSONObject().put("t1102InBlock",new JSONObject().put("shcode",stripPrefix(ticker))),null);JSONObject row=response.optJSONObject("t1102OutBlock");return row==null?new JSONObject():row;}catch(Throwable e){throw sneakyThrow(e);}
    }

    /**
     * Averages the score of at most the first 30 recommendation records, 0 for an empty list, and
     * passes that one value for both snapshot figures.
     */
    @Override public MarketSnapshot fetchMarketSnapshot(AccountConfig cfg)throws Exception{requireLs(cfg);List<StockRecord> rows=KrxSupport.loadSectorRecommendations(context);int count=Math.min(30,rows.size());double sum=0;for(int i=0;i<count;i++)sum+=rows.get(i).score;double average=count==0?0:sum/count;return new MarketSnapshot(average,average,System.currentTimeMillis());}

    /**
     * Delegates to OrderSupport.placeOrderSerialized, handing it this gateway with a
     * CheckBoxClickListener built from code 16, the gateway, cfg and order.
     */
    @Override public JSONObject placeOrder(AccountConfig cfg,OrderRequest order)throws IOException,InterruptedException,NoSuchAlgorithmException,BrokerErrorException,TradingException,MarketDataException,JSONException{return OrderSupport.placeOrderSerialized(this,cfg,order,new CheckBoxClickListener(16,this,cfg,order));}

    /**
     * Pages through t0425 for the given day; for any day other than today in Seoul it returns an
     * empty list without a request, and on a failed check it calls cs.x and returns null instead
     * of a partial list.
     */
    @Override public List<BrokerOrderRecord> fetchUnexecutedOrders(AccountConfig cfg,String day)throws IOException,InterruptedException,NoSuchAlgorithmException,JSONException{
        if(!supportsCancel(cfg)){cs.v("LS 계좌 확인 필요");return null;}List<BrokerOrderRecord> orders=new ArrayList<>();if(!LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE).equals(day))return orders;
        // Two continuation channels run together: cts_ordno from the body goes into the next
        // request body, while paging carries the header key and flag that tr rewrites after each
        // call. Rows are kept only when orgordno is 0, the side is one of the two accepted labels,
        // exchname is KRX and loandt is empty or eight zeros. Paging ends on flag N or on both
        // headers blank; it continues only on flag Y with a non-blank key not seen before, and a
        // repeated order number or a 51st page ends with null.
        String[] paging={"",""};String key="";Set<String> pages=new HashSet<>(),ids=new HashSet<>();for(int page=0;page<50;page++){JSONObject response=tr(cfg,"/stock/accno","t0425",new JSONObject().put("t0425InBlock",new JSONObject().put("expcode","").put("chegb","2").put("medosu","0").put("sortgb","1").put("cts_ordno",key)),paging);if(!isSuccessCode(response.getString("rsp_cd"))){cs.x("LS 조회 상태 미확인");return null;}key=response.getJSONObject("t0425OutBlock").getString("cts_ordno").trim();JSONArray rows=response.getJSONArray("t0425OutBlock1");for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i);String id=row.getString("ordno").trim(),side=first(row,"medosu");if(row.getLong("orgordno")!=0||!("매수".equals(side)||"매도".equals(side))||!"KRX".equals(first(row,"exchname"))||!first(row,"loandt").matches("0{8}|"))continue;BrokerOrderRecord record=KrxSupport.parseOrder(id,stripPrefix(row.getString("expcode")),side,day,row.getLong("qty"),row.getLong("ordrem"));if(!ids.add(id)){cs.x("LS 미체결 주문번호 중복");return null;}orders.add(record);}if("N".equalsIgnoreCase(paging[1]))return orders;if(paging[1].isBlank()&&paging[0].isBlank())return orders;if(!("Y".equalsIgnoreCase(paging[1])&&!paging[0].isBlank()&&pages.add(paging[0]))){cs.x("LS 미체결 페이지 불완전");return null;}}cs.x("LS 미체결 페이지 한도 초과");return null;
    }

    /**
     * Cancellation needs the broker constant that requireLs checks, a non-virtual mode and a valid
     * config.
     */
    @Override public boolean supportsCancel(AccountConfig cfg){return cfg.broker==AccountConfig.Broker.LS&&!cfg.isVirtual()&&cfg.isValid();}

    /**
     * Sends a cancel only after the same order is found still open with unchanged remaining
     * quantity, then checks that the reply echoes the request.
     */
    @Override public JSONObject cancelOrder(AccountConfig cfg,BrokerOrderRecord record)throws IOException,InterruptedException,NoSuchAlgorithmException,JSONException{
        BrokerExecution original=record.execution;if(original==null||record.cancelled){cs.v("LS 원주문 확인 필요");return null;}
        // Re-reads open orders for the original trade date; a changed remaining quantity, for
        // example 10 shares recorded but 7 now open, stops the cancel before anything is sent.
        List<BrokerOrderRecord> matched=fetchUnexecutedOrders(cfg,original.tradeDate);if(matched.stream().noneMatch(item->item.execution!=null&&original.brokerOrderNumber.equals(item.execution.brokerOrderNumber)&&original.ticker.equals(item.execution.ticker)&&item.cancelled==record.cancelled&&item.execution.remainingQuantity==original.remainingQuantity)){cs.x("원주문 또는 미체결 잔량 변경 · 취소 미전송");return null;}
        // Cancels the whole remaining quantity; the A prefix on IsuNo is added only when
        // cfg.isReal() is false.
        JSONObject response=tr(cfg,"/stock/order","CSPAT00801",new JSONObject().put("CSPAT00801InBlock1",new JSONObject().put("OrgOrdNo",Long.parseLong(original.brokerOrderNumber)).put("IsuNo",cfg.isReal()?original.ticker:TextFormatter.concat("A",original.ticker)).put("OrdQty",original.remainingQuantity)),null);
        // Accepts the reply only if rsp_cd is a success code, the new OrdNo is positive and
        // differs from the original, and OrgOrdNo, OrdQty and the stripped IsuNo all match what
        // was sent.
        JSONObject request=response.getJSONObject("CSPAT00801OutBlock1"),result=response.getJSONObject("CSPAT00801OutBlock2");if(!isSuccessCode(response.getString("rsp_cd"))||result.getLong("OrdNo")<=0||result.getLong("OrdNo")==Long.parseLong(original.brokerOrderNumber)||request.getLong("OrgOrdNo")!=Long.parseLong(original.brokerOrderNumber)||request.getLong("OrdQty")!=original.remainingQuantity||!original.ticker.equals(stripPrefix(request.getString("IsuNo")))){cs.x("LS 취소 접수 불일치");return null;}
        // The result marks the cancel as accepted by the broker but cancellationConfirmed false.
        return new JSONObject().put("cancellationConfirmed",false);
    }
    // Sends one TR request; requests are spaced at least 350 ms apart and the access token is reissued when missing, expiring or issued for another account.
    public final JSONObject tr(AccountConfig cfg,String path,String code,JSONObject body,String[] paging)throws IOException,InterruptedException,NoSuchAlgorithmException{
        try{
            // Spacing example: with the last request at 1000 ms and now at 1200 ms, the thread
            // sleeps 150 ms; the stamp is set inside the lock so concurrent callers queue one
            // after another.
            synchronized(this){long wait=lastRequestMillis+350-System.currentTimeMillis();if(wait>0)Thread.sleep(wait);lastRequestMillis=System.currentTimeMillis();}
            HttpURLConnection connection=(HttpURLConnection)new URL(cfg.baseUrl()+path).openConnection();connection.setRequestMethod("POST");connection.setConnectTimeout(15000);connection.setReadTimeout(25000);connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/json; charset=utf-8");connection.setRequestProperty("Accept","application/json");
            String token;
            // The token is reissued when it is empty, when its stored expiry is within 60 s, or
            // when the stored fingerprint differs from this config's; an unparsable expiry counts
            // as 0 and forces reissue. The lifetime is expires_in seconds, defaulting to 86400 and
            // never below 300, so expires_in 100 stores now plus 300000 ms.
            synchronized(this){String fingerprint=accountFingerprint(cfg);token=preferences.get("ls_access_token");String expiresAt=preferences.get("ls_token_expires_at");long expires=0;try{expires=Long.parseLong(expiresAt);}catch(Exception ignored){}if(token.isEmpty()||expires<=System.currentTimeMillis()+60000||!fingerprint.equals(preferences.get("ls_token_fingerprint"))){String form="grant_type=client_credentials&scope=oob&appkey="+URLEncoder.encode(cfg.appKey,"UTF-8")+"&appsecretkey="+URLEncoder.encode(cfg.appSecret,"UTF-8");HttpURLConnection tokenConnection=(HttpURLConnection)new URL(cfg.baseUrl()+"/oauth2/token").openConnection();tokenConnection.setRequestMethod("POST");tokenConnection.setConnectTimeout(15000);tokenConnection.setReadTimeout(25000);tokenConnection.setDoOutput(true);tokenConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");try(OutputStream output=tokenConnection.getOutputStream()){output.write(form.getBytes(StandardCharsets.UTF_8));}JSONObject tokenResponse=readJson(tokenConnection);token=tokenResponse.optString("access_token","");if(token.isEmpty())throw new Exception("LS증권 토큰 발급 실패 · "+tokenResponse.optString("rsp_msg","App Key와 Secret을 확인하세요."));long lifetime=Math.max(300,tokenResponse.optLong("expires_in",86400));preferences.put("ls_access_token",token);preferences.put("ls_token_expires_at",String.valueOf(System.currentTimeMillis()+lifetime*1000));preferences.put("ls_token_fingerprint",fingerprint);}}
            // paging[0] non-empty sends tr_cont Y with that key, otherwise N. getResponseCode is
            // called before reading so the reply headers are available; paging is then overwritten
            // in place with the returned key and flag. A missing rsp_cd defaults to 00000 and so
            // counts as success.
            connection.setRequestProperty("Authorization","Bearer "+token);connection.setRequestProperty("tr_cd",code);connection.setRequestProperty("tr_cont",paging!=null&&!paging[0].isEmpty()?"Y":"N");connection.setRequestProperty("tr_cont_key",paging==null?"":paging[0]);try(OutputStream output=connection.getOutputStream()){output.write(body.toString().getBytes(StandardCharsets.UTF_8));}JSONObject response;if(paging!=null){connection.getResponseCode();paging[0]=Objects.toString(connection.getHeaderField("tr_cont_key"),"").trim();paging[1]=Objects.toString(connection.getHeaderField("tr_cont"),"").trim();}response=readJson(connection);String status=response.optString("rsp_cd","00000");if(!isSuccessCode(status))throw new Exception("LS증권 "+status+" · "+response.optString("rsp_msg","요청이 거절되었습니다."));return response;
        }catch(Throwable e){throw sneakyThrow(e);}
    }
    /**
     * Reads the body from the error stream for non-2xx statuses so rsp_msg can go into the
     * exception; lines are joined without separators and an empty body yields an empty JSONObject.
     */
    public static JSONObject readJson(HttpURLConnection connection)throws Exception{int code=connection.getResponseCode();InputStream stream=code>=200&&code<300?connection.getInputStream():connection.getErrorStream();StringBuilder body=new StringBuilder();if(stream!=null)try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream,StandardCharsets.UTF_8))){String line;while((line=reader.readLine())!=null)body.append(line);}connection.disconnect();JSONObject response=body.length()==0?new JSONObject():new JSONObject(body.toString());if(code<200||code>=300)throw new Exception("LS증권 HTTP "+code+" · "+response.optString("rsp_msg","요청 실패"));return response;}
    /**
     * For a null, other-broker or invalid config it calls cs.v with a message and returns.
     */
    public static void requireLs(AccountConfig cfg){if(cfg==null||cfg.broker!=AccountConfig.Broker.LS||!cfg.isValid()){cs.v("LS증권 계좌 설정을 먼저 완료하세요.");return;}}
    /**
     * Hex SHA-256 of mode name, app key and account number joined by pipes; a change to any of the
     * three gives a different value and forces a new token in tr.
     */
    public static String accountFingerprint(AccountConfig config)throws NoSuchAlgorithmException{byte[] digest=MessageDigest.getInstance("SHA-256").digest((config.mode.name()+"|"+config.appKey+"|"+config.accountNumber).getBytes(StandardCharsets.UTF_8));StringBuilder hex=new StringBuilder();for(byte value:digest)hex.append(String.format(Locale.ROOT,"%02x",value));return hex.toString();}
    /**
     * The four rsp_cd values accepted as success; any other value, or null, is false.
     */
    public static boolean isSuccessCode(String value){return "00000".equals(value)||"00040".equals(value)||"00136".equals(value)||"00200".equals(value);}
    /**
     * Removes a single leading A; null and unprefixed tickers are returned unchanged.
     */
    public static String stripPrefix(String ticker){return ticker!=null&&ticker.startsWith("A")?ticker.substring(1):ticker;}
    /**
     * Tries keys in order and returns the first value that parses after removing commas, rounded,
     * so 1,234.6 gives 1235; an empty or unparsable value moves on to the next key, and 0 is
     * returned when none parse.
     */
    public static long optLong(JSONObject object,String... keys){for(String key:keys)try{String value=object.optString(key,"").replace(",","").trim();if(!value.isEmpty())return Math.round(Double.parseDouble(value));}catch(Exception ignored){}return 0;}
    /**
     * Same key fallback and comma handling as optLong, without rounding.
     */
    public static double optDouble(JSONObject object,String... keys){for(String key:keys)try{String value=object.optString(key,"").replace(",","").trim();if(!value.isEmpty())return Double.parseDouble(value);}catch(Exception ignored){}return 0;}
    /**
     * First non-blank trimmed value among the keys, or an empty string.
     */
    public static String first(JSONObject object,String... keys){for(String key:keys){String value=object.optString(key,"").trim();if(!value.isEmpty())return value;}return "";}
    /**
     * Keeps only digits and takes the first eight, so a hyphenated or dotted date collapses to
     * eight digits; null or shorter input becomes today's Seoul date.
     */
    public static String normalizeDate(String value){String digits=value==null?"":value.replaceAll("[^0-9]","");return digits.length()>=8?digits.substring(0,8):LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE);}

    /**
     * Reads executions from CDPCQ04700 between the normalized from and to dates, not current
     * holdings; request errors are rethrown unchecked.
     */
    @Override public List<BrokerExecution> fetchPositions(AccountConfig cfg,String from,String to,boolean month){
        try{
        requireLs(cfg);String start=normalizeDate(from),end=normalizeDate(to);JSONObject response=tr(cfg,"/stock/accno","CDPCQ04700",new JSONObject().put("CDPCQ04700InBlock1",new JSONObject().put("RecCnt",1).put("QryTp","0").put("QrySrtDt",start).put("QryEndDt",end).put("SrtNo",0).put("PdptnCode","01").put("IsuLgclssCode","01").put("IsuNo","")),null);
        // Rows need a six-character code of digits or capitals, positive quantity and price, and a
        // side containing one of the two labels. The trailing index i keeps ids distinct when two
        // rows share a trade number. Amount falls back to quantity times price, so 10 shares at
        // 5000 give 50000.
        List<BrokerExecution> rows=new ArrayList<>();JSONArray items=response.optJSONArray("CDPCQ04700OutBlock3");if(items!=null)for(int i=0;i<items.length();i++){JSONObject row=items.optJSONObject(i);if(row==null)continue;String code=stripPrefix(first(row,"IsuNo","ShtnIsuNo","expcode")),number=first(row,"TrdNo","OrdNo","Inouno"),date=normalizeDate(first(row,"TrdDt","OrdDt")),side=first(row,"SmryNm","BnsTpNm","medosu").replace(" ","");long quantity=Math.abs(optLong(row,"TrdQty","ExecQty","qty")),price=Math.abs(optLong(row,"TrdUprc","ExecPrc","price"));if(!code.matches("[0-9A-Z]{6}")||quantity<=0||price<=0||!(side.contains("매수")||side.contains("매도")))continue;String time=first(row,"TrxTime","ExecTime","OrdTime").replaceAll("[^0-9]","");rows.add(new BrokerExecution("LS-"+date+"-"+number+"-"+code+"-"+i,number,date,time.length()>=6?time.substring(0,6):"000000",code,first(row,"IsuNm","hname"),"",side.contains("매도")?"매도":"매수",quantity,price,Math.abs(optLong(row,"TrdAmt","ExecAmt","amt"))>0?Math.abs(optLong(row,"TrdAmt","ExecAmt","amt")):quantity*price,0,"LS증권"));}
        return rows;
        }catch(Throwable e){throw sneakyThrow(e);}
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable, checked or not, propagates
        // unchanged; the declared return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
