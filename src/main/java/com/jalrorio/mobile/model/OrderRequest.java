/*
 * Holds one immutable stock order as entered, replacing a null side, exchange or ticker with a
 * default in the constructor. validationError reports the first rule the order breaks as a
 * message; an empty string means the order passes.
 */
package com.jalrorio.mobile.model;

public final class OrderRequest {
    public enum Side {
        BUY,
        SELL
    }

    public enum Exchange {
        AUTO("자동"),
        KRX("KRX"),
        NXT("NXT"),
        SOR("SOR");

        public final String label;

        Exchange(String label) {
            this.label = label;
        }
    }

    public final Side side;
    public final String ticker;
    public final long quantity;
    public final long price;
    public final boolean marketOrder;
    public final Exchange exchange;

    public OrderRequest(Side side, String ticker, long quantity, long price, boolean marketOrder) {
        this(side, ticker, quantity, price, marketOrder, Exchange.AUTO);
    }

    public OrderRequest(Side side, String ticker, long quantity, long price, boolean marketOrder,
                        Exchange exchange) {
        // A null side becomes BUY and a null exchange becomes AUTO, so no field read later is
        // null.
        this.side = side == null ? Side.BUY : side;
        this.ticker = ticker == null ? "" : ticker.trim();
        this.quantity = quantity;
        this.price = price;
        this.marketOrder = marketOrder;
        this.exchange = exchange == null ? Exchange.AUTO : exchange;
    }

    public String validationError() {
        // The ticker must be six characters that start with a digit and continue with digits or
        // capital letters, or exactly seven digits. The constructor trims it first, so surrounding
        // spaces do not fail this check.
        if (!ticker.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) return "종목코드를 확인하세요.";
        if (quantity <= 0) return "주문수량은 1주 이상이어야 합니다.";
        // Price is checked only for limit orders, so a market order with price 0 passes.
        if (!marketOrder && price <= 0) return "지정가 주문가격을 입력하세요.";
        return "";
    }
}
