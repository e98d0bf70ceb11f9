/*
 * A Callable whose mode selects the work done on its payload. Mode 0 treats the payload as a code,
 * label and symbol array and fetches a chart quote. Mode 1 treats it as a stock code and builds a
 * RealtimeQuote from the JSON that MarketSnapshotService returns. Any other mode wraps a JS reply
 * proxy in a ReplyProxyAdapter.
 */
package app.market;

import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.RealtimeQuote;

import java.io.Serializable;
import java.util.concurrent.Callable;

import app.profile.ReplyProxyAdapter;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONObject;

public final class QuoteTask implements Callable {
    public final int mode;
    public final Object payload;
    /**
     * This constructor always selects the proxy-wrapping branch.
     */
    public QuoteTask(JsReplyProxyBoundaryInterface j) {
        mode=2;
        payload=j;
    }
    @Override
    public final Object call() throws Exception {
        switch (mode) {
        case 0:{
            String[] args=(String[])payload;
            String code=args[0];
            String name=args[1];
            String ticker=args[2];
            String lastError="";
            // Yahoo 차트 기준점을 차례로 시도하고, 모두 실패하면 마지막 오류로 조회 불가를 반환한다.
            for (int i=0;i<2;i++) {
                try {
                    return NightQuoteFetcher.fetchYahooQuote(NightQuoteFetcher.YAHOO_CHART_BASES[i], code, name, ticker);
                } catch (Exception e) {
                    String message=e.getMessage();
                    // A blank or null message is replaced by the exception's simple class name, so
                    // the unavailable quote always carries some reason.
                    lastError=message!=null&&!message.trim().isEmpty()?message:e.getClass().getSimpleName();
                }
            }
            return NightMarketSnapshot.Quote.unavailable(code, name, lastError);
        }
        case 1:{
            String code=(String)payload;
            JSONObject j=MarketSnapshotService.fetchQuote(code);
            long price=MarketSnapshotService.toNonNegativeLong(j.opt("stck_prpr"));
            // A zero or negative current price throws here instead of producing a quote.
            if (price<=0L)
                throw new Exception("공개 현재가가 비어 있습니다.");
            return new RealtimeQuote(
                code,
                price,
                MarketSnapshotService.toRoundedLong(j.opt("prdy_vrss")),
                MarketSnapshotService.toDouble(j.opt("prdy_ctrt")),
                0L,
                j.optBoolean("avs_volume_available") ? MarketSnapshotService.toNonNegativeLong(j.opt("acml_vol")) : -1L,
                j.optBoolean("avs_value_available") ? MarketSnapshotService.toNonNegativeLong(j.opt("acml_tr_pbmn")) : -1L,
                MarketSnapshotService.toNonNegativeLong(j.opt("askp1")),
                MarketSnapshotService.toNonNegativeLong(j.opt("bidp1")),
                MarketSnapshotService.toNonNegativeLong(j.opt("stck_hgpr")),
                MarketSnapshotService.toNonNegativeLong(j.opt("stck_lwpr")),
                System.currentTimeMillis(),
                "PUBLIC",
                j.optLong("avs_source_at",0L),
                j.optString("avs_session_status"));
        }
        default:
            final JsReplyProxyBoundaryInterface jsProxy=(JsReplyProxyBoundaryInterface)payload;
            return new ReplyProxyAdapter(jsProxy);
        }
    }
    /**
     * Mode and payload are stored as given; passing mode 0 requires a String[] payload and mode 1
     * a String payload, or call fails on the cast.
     */
    public QuoteTask(Object owner,Serializable s,int mode) {
        this.mode=mode;
        payload=s;
    }
}
