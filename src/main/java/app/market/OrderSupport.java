/*
 * Guards buy orders with a broker-verified cash and quantity limit before they are sent.
 * placeOrderSerialized holds one process-wide lock while reserveBuyingPower picks a reference
 * price, fetches buying power and passes it to validateQuantity, then sends the order; sells go
 * out at once. Any failure in the check becomes a TradingException, so a buy is not sent unless
 * the check passes.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.CashBuyingPower;
import com.jalrorio.mobile.model.OrderRequest;

import app.dispatch.CheckBoxClickListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrderSupport {
    public static void validateQuantity(CashBuyingPower capacity, long quantity,
                                        long price, long reservedAmount)
            throws TradingException {
        // 증권사가 확인한 한도가 없거나 입력이 유효하지 않으면 주문을 막습니다.
        if (capacity == null || !capacity.brokerVerified || price <= 0L || quantity <= 0L
                || capacity.referencePrice < price || reservedAmount < 0L) {
            throw new TradingException("증권사 종목별 무미수 한도 미확인 · 주문 미전송");
        }
        // Example: cash 1,000,000 with 200,000 reserved leaves 800,000, so at a reference price of
        // 10,000 at most 80 shares fit, and the quantity must also not exceed capacity.quantity.
        // Reserved cash above the balance leaves zero, so any quantity fails.
        long availableAmount = capacity.cashAmount > reservedAmount
                ? capacity.cashAmount - reservedAmount : 0L;
        // The division cannot be by zero because the guard above ensures referencePrice >= price >
        // 0.
        if (quantity <= capacity.quantity
                && quantity <= availableAmount / capacity.referencePrice) {
            return;
        }
        throw new TradingException("증권사 무미수 금액·수량 또는 잔여 예약현금 초과 · 주문 미전송");
    }

    public static long parseRequiredLong(String field, JSONObject body) throws TradingException {
        if (body == null || !body.has(field) || body.isNull(field)) {
            throw new TradingException("무미수 필수 응답 누락: ".concat(field));
        }
        try {
            String text = body.get(field).toString().trim();
            // Accepts digits with an optional plus sign and an all-zero fraction, such as "+120"
            // or "120.00"; "-5", "1.5" and "1e3" fail here.
            if (!text.matches("\\+?[0-9]+(?:\\.0+)?")) {
                throw new NumberFormatException();
            }
            // 소수부가 있거나 long 범위를 넘으면 예외가 납니다.
            return new BigDecimal(text).longValueExact();
        } catch (Exception exception) {
            throw new TradingException("무미수 응답 형식 오류: ".concat(field), exception);
        }
    }

    // 매수 한도 확인과 전송을 직렬화하는 락
    public static final Object LOCK = new Object();

    public static JSONObject placeOrderSerialized(BrokerGateway gateway, AccountConfig config,
                                                  OrderRequest order, CheckBoxClickListener dispatcher)
            throws IOException, InterruptedException, NoSuchAlgorithmException,
            BrokerErrorException, TradingException, MarketDataException, JSONException {
        if (order.side != OrderRequest.Side.BUY) {
            // 매도는 한도 확인 없이 바로 전송합니다.
            return dispatcher.placeOrder();
        }
        // 매수는 한도 확인과 전송을 하나의 락 안에서 수행합니다.
        synchronized (LOCK) {
            // Nothing is reserved here, so the full cash balance counts toward the check.
            reserveBuyingPower(gateway, config, order, 0L);
            return dispatcher.placeOrder();
        }
    }

    public static CashBuyingPower reserveBuyingPower(BrokerGateway gateway, AccountConfig config,
                                                     OrderRequest order, long reservedAmount)
            throws TradingException {
        try {
            if (config.isVirtual()) {
                throw new IllegalStateException("증권사 매수 계좌가 아닙니다.");
            }
            String invalidReason = order.validationError();
            if (!invalidReason.isEmpty()) {
                throw new IllegalArgumentException(invalidReason);
            }
            long orderPrice = order.price;
            if (order.marketOrder) {
                // 시장가 주문은 KIS면 현재가, 그 밖에는 상한가를 기준가로 삼습니다.
                orderPrice = config.broker == AccountConfig.Broker.KIS
                        ? parseRequiredLong("stck_prpr", gateway.fetchQuoteJson(config, order.ticker))
                        : gateway.getPriceLimit(config, order.ticker);
            }
            // A zero or negative price, given or fetched, stops the buy before buying power is
            // requested.
            if (orderPrice <= 0L) {
                throw new IllegalStateException("매수 기준가격 미확인");
            }
            CashBuyingPower capacity =
                    gateway.fetchBuyingPower(config, order.ticker, orderPrice);
            validateQuantity(capacity, order.quantity, orderPrice, reservedAmount);
            return capacity;
        } catch (TradingException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new TradingException("무미수 현금·수량 확인 실패 · 주문 미전송", exception);
        }
    }
}
