/*
 * Decides which exchange an order goes to, and whether it may be placed, from the account and the
 * current market session phase. isRealTradingSupported is the gate the other three methods use:
 * only real accounts of the KIS or KIWOOM broker may route to NXT or SOR. resolveExchange turns an
 * AUTO or null request into a concrete exchange. exchangeLabels gives the choices offered for that
 * account. orderBlockReason returns a message explaining a block, or an empty string when the
 * order may go ahead.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.OrderRequest;

public abstract class ExchangeRouter {
    public static OrderRequest.Exchange resolveExchange(AccountConfig account, OrderRequest.Exchange requested) {
        KoreaMarketSession.Phase phase = KoreaMarketSession.current();
        // Unsupported accounts keep an explicit NXT request, which orderBlockReason then blocks;
        // AUTO, SOR and null all fall back to KRX.
        if (!isRealTradingSupported(account)) {
            return requested == OrderRequest.Exchange.NXT ? OrderRequest.Exchange.NXT : OrderRequest.Exchange.KRX;
        } else if (requested == null || requested == OrderRequest.Exchange.AUTO) {
            // Example: AUTO during SOR_MAIN gives SOR, during NXT_PRE gives NXT, and any phase not
            // listed gives KRX.
            return (phase == KoreaMarketSession.Phase.NXT_PRE || phase == KoreaMarketSession.Phase.NXT_AFTER || phase == KoreaMarketSession.Phase.BOTH_AFTER || phase == KoreaMarketSession.Phase.NXT_AFTER_RECEPTION) ? OrderRequest.Exchange.NXT : phase == KoreaMarketSession.Phase.SOR_MAIN ? OrderRequest.Exchange.SOR : OrderRequest.Exchange.KRX;
        } else {
            return requested;
        }
    }

    public static String[] exchangeLabels(AccountConfig account) {
        if (isRealTradingSupported(account)) {
            return new String[]{"자동(SOR/NXT)", "KRX", "NXT"};
        }
        return new String[]{"자동(KRX)", "KRX"};
    }

    public static String orderBlockReason(AccountConfig account, OrderRequest.Exchange exchange, KoreaMarketSession.Phase phase) {
        if (exchange == OrderRequest.Exchange.NXT && !isRealTradingSupported(account)) {
            return account.isReal() ? account.broker.label + " 연결은 NXT 주문 라우팅을 지원하지 않습니다." : "NXT 거래는 실전투자에서만 가능합니다.";
        } else if (phase == KoreaMarketSession.Phase.BOTH_AFTER && exchange == OrderRequest.Exchange.SOR) {
            return "애프터마켓은 KRX 또는 NXT 거래소를 선택해야 합니다.";
        } else if (phase != KoreaMarketSession.Phase.BOTH_AFTER || exchange != OrderRequest.Exchange.KRX || (account.isReal() && account.broker == AccountConfig.Broker.KIS)) {
            // Unsupported accounts may only order in KRX_ONLY, SOR_MAIN or KRX_CLOSE_AUCTION, with
            // a different message for real and non-real accounts; the empty string means the order
            // is allowed.
            return (!isRealTradingSupported(account) && phase != KoreaMarketSession.Phase.KRX_ONLY && phase != KoreaMarketSession.Phase.SOR_MAIN && phase != KoreaMarketSession.Phase.KRX_CLOSE_AUCTION) ? !account.isReal() ? "모의·가상투자 주문은 KRX 정규장에서만 가능합니다." : "현재 연결의 주문 가능 시간은 KRX 정규장입니다." : "";
        } else {
            return "KRX 애프터마켓 주문은 한국투자증권 실전 Open API에서만 확인됐습니다.";
        }
    }

    public static boolean isRealTradingSupported(AccountConfig account) {
        return account.isReal() && (account.broker == AccountConfig.Broker.KIS || account.broker == AccountConfig.Broker.KIWOOM);
    }
}
