/*
 * Keeps a paper-trading account as an immutable value: starting capital, cash and a list of
 * positions. Each trade or price update returns a new account and leaves this one unchanged.
 * fromJson and toJson read and write the same keys. execute books a fill at a given price with no
 * costs. simulate first asks VirtualExecutionModel.evaluate for a capped, costed fill and then
 * books it. Every path that builds or changes a position goes through the private position helper,
 * which recomputes market value, profit, return rate and average price from quantity, price and
 * cost.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Paper-order accounting. Market prices are applied through {@link #withPrices}. */
public final class VirtualAccount {
    /**
     * Both amounts are clamped to zero or more by the constructor, and initialCash is carried
     * unchanged into every derived account.
     */
    public final long initialCash, cash;
    public final List<Position> positions;
    public VirtualAccount(long initialCash, long cash, List<Position> positions) {
        this.initialCash = Math.max(0, initialCash);
        this.cash = Math.max(0, cash);
        // The account keeps its own copy of the list, so later changes to the caller's list do not
        // reach it; a null list becomes empty.
        this.positions = new ArrayList<>(positions == null ? new ArrayList<>() : positions);
    }
    public static VirtualAccount create(long initialCash) {
        return new VirtualAccount(initialCash, initialCash, new ArrayList<>());
    }

    /**
     * A null, blank or unparsable string yields a fresh account with fallbackCash as both capital
     * and cash. When only initialCash is present, cash defaults to it: {"initialCash":1000000}
     * gives cash 1,000,000 and no positions.
     */
    public static VirtualAccount fromJson(String raw, long fallbackCash) {
        if (raw == null || raw.trim().isEmpty()) return create(fallbackCash);
        try {
            JSONObject json = new JSONObject(raw);
            List<Position> positions = new ArrayList<>();
            JSONArray array = json.optJSONArray("positions");
            if (array != null) for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String ticker = item.optString("ticker", "");
                long quantity = item.optLong("quantity", 0);
                long price = item.optLong("price", 0);
                long cost = item.optLong("cost", 0);
                // A row is dropped unless its ticker is a digit followed by five digits or
                // uppercase letters, or exactly seven digits, and its quantity is positive.
                if (!ticker.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})") || quantity <= 0) continue;
                Position position = position(ticker, item.optString("name", ticker),
                        quantity, price, cost);
                positions.add(position);
            }
            long capital = Math.max(0, json.optLong("initialCash", fallbackCash));
            return new VirtualAccount(capital, json.optLong("cash", capital), positions);
        } catch (Exception e) {
            return create(fallbackCash);
        }
    }
    /**
     * Linear search by exact ticker. It returns -1 when the ticker is not held, which execute and
     * simulate treat as a new position.
     */
    private int indexOf(String ticker) {
        for (int i = 0; i < positions.size(); i++) if (positions.get(i).ticker.equals(ticker)) {
            return i;
        }
        return -1;
    }
    /** Builds a position from quantity, price and cost; returns null when the market value overflows. */
    private static Position position(String ticker, String name, long quantity,
            long price, long cost) {
        long market, safeCost;
        // Market value is price times quantity, floored at zero; on long overflow the method
        // returns null instead of a position.
        try { market = Math.max(0, Math.multiplyExact(price,quantity)); }
        catch (ArithmeticException overflow) { cs.v("가상 보유금액이 너무 큽니다."); return null; }
        safeCost = Math.max(0, cost);
        // Example: price 1,000, quantity 10 and cost 9,000 give market 10,000, profit 1,000, rate
        // about 11.11 and average price 900.
        long profit = market - safeCost;
        // The rate is a percentage of cost and stays 0 when cost is zero or negative, which avoids
        // dividing by zero.
        double rate = cost <= 0 ? 0 : profit * 100.0 / safeCost;
        long averagePrice = quantity <= 0 ? 0 : Math.round((double) cost / quantity);
        String resolvedName = name == null || name.isEmpty() ? ticker : name;
        return new Position(ticker, resolvedName, quantity, price, market, profit,
                rate,averagePrice,cost);
    }

    /**
     * Returns the exact sum, or 0 when the sum overflows a long, so callers get zero rather than a
     * wrapped value.
     */
    private static long safeAdd(long first, long second) {
        try { return Math.addExact(first, second); }
        catch (ArithmeticException e) {
            cs.v("가상 투자금액이 너무 큽니다.");
            return 0;
        }
    }
    /**
     * Books a trade at consumedPrice with no fees, taxes or capacity limits and returns a Fill
     * with the new account and the traded amount. It returns null when the request is null, when
     * price or quantity is not positive, or when their product overflows.
     */
    public Fill execute(OrderRequest request, String displayName, long consumedPrice) {
        if (request == null || consumedPrice <= 0 || request.quantity <= 0) {
            cs.v("가상 체결 가격과 수량을 확인하세요.");
            return null;
        } final long amount;
        try {
            amount = Math.multiplyExact(consumedPrice, request.quantity);
        } catch (ArithmeticException overflow) {
            cs.v("가상 주문금액이 너무 큽니다.");
            return null;
        }
        // Changes are made to a copy, so this account's list stays as it is.
        List<Position> next = new ArrayList<>(positions);
        int existing = indexOf(request.ticker);
        if (request.side == OrderRequest.Side.BUY) {
            // A buy that costs more than the available cash does not reach the booking below.
            if (amount > cash) {
                cs.throwIllegalState("가상계좌 주문가능금액을 초과했습니다.");
                return null;
            }
            // Example: holding 10 shares at cost 9,000 and buying 5 at 1,100 gives amount 5,500,
            // quantity 15, cost 14,500 and cash lower by 5,500. The whole position is then valued
            // at 1,100.
            long heldQuantity = existing < 0 ? 0 : next.get(existing).quantity;
            long heldCost = existing < 0 ? 0 : next.get(existing).purchaseAmount;
            Position updated = position(request.ticker, displayName,
                    safeAdd(heldQuantity, request.quantity), consumedPrice,
                    safeAdd(heldCost, amount));
            if (existing < 0) next.add(updated); else next.set(existing, updated);
            return new Fill(new VirtualAccount(initialCash, cash - amount, next), amount);
        }
        // Selling an unheld ticker, or more shares than are held, throws IllegalStateException
        // with the sellable quantity in the message.
        if (existing < 0 || next.get(existing).quantity < request.quantity) {
            long tradable = existing < 0 ? 0 : next.get(existing).quantity;
            throw new IllegalStateException("가상계좌 보유수량을 초과했습니다. 매도가능 " + tradable + "주");
        }
        Position old = next.get(existing);
        long remaining = old.quantity - request.quantity;
        // Selling everything removes the row rather than keeping a zero-quantity position.
        if (remaining == 0) next.remove(existing);
        else {
            // The cost kept is the old cost minus the rounded average price times the shares sold,
            // floored at 0. Example: holding 10 at cost 9,000 (average 900) and selling 4 at 1,100
            // leaves 6 shares at cost 5,400 and adds 4,400 to cash.
            long removedCost = Math.max(0, old.purchaseAmount
                    - (old.averagePrice * request.quantity));
            next.set(existing, position(old.ticker, old.name, remaining,
                    consumedPrice, removedCost));
        }
        return new Fill(new VirtualAccount(initialCash, safeAdd(cash, amount), next), amount);
    }

    /**
     * Leaves fill price, size, fee and tax to VirtualExecutionModel.evaluate, passing current cash
     * and held quantity as limits, and wraps the new account in a Simulation. For sells it also
     * reports the cost released and the net realized profit.
     */
    public Simulation simulate(OrderRequest request,String displayName,
            VirtualExecutionModel.Inputs inputs,LocalDate orderDate,long orderedAtMs,
            long nowMs,long quoteMs,long quotePrice,long cumulativeVolume,long dailyTradingValue) {
        if (request == null) { cs.v("Missing shadow order"); return null; }
        int existing = indexOf(request.ticker);
        long heldQuantity = existing < 0 ? 0 : positions.get(existing).quantity;
        VirtualExecutionModel.Result execution = VirtualExecutionModel.evaluate(request,
                inputs,orderDate,orderedAtMs,nowMs,quoteMs,quotePrice,cumulativeVolume,
                dailyTradingValue,cash,heldQuantity);
        // Every non-fill status carries quantity 0, so the account comes back unchanged. Because
        // evaluate caps sells at the held quantity, this also keeps a sell of an unheld ticker
        // away from the position lookup below.
        if (execution.quantity == 0) return new Simulation(this,execution,0,0);
        List<Position> next = new ArrayList<>(positions);
        if (request.side == OrderRequest.Side.BUY) {
            // The fee is added to the position's cost and taken from cash: an amount of 989,800
            // with a fee of 1,485 raises cost and lowers cash by 991,285.
            long amount = safeAdd(execution.amount, execution.fee);
            long oldCost = existing < 0 ? 0 : next.get(existing).purchaseAmount;
            Position updated = position(request.ticker, displayName, safeAdd(heldQuantity,execution.quantity),
                    execution.price, safeAdd(oldCost, amount));
            if (existing < 0) next.add(updated); else next.set(existing, updated);
            return new Simulation(new VirtualAccount(initialCash,cash-amount,next),execution,0,0);
        }
        // Cost is released in proportion to the shares sold, using BigInteger so cost times
        // quantity cannot overflow, and the division rounds down. Cost 9,000 on 10 shares with 4
        // sold releases 3,600.
        Position old = next.get(existing); long releasedCost = BigInteger.valueOf(old.purchaseAmount)
                .multiply(BigInteger.valueOf(execution.quantity)).divide(BigInteger.valueOf(heldQuantity)).longValue();
        // Cash received is the gross amount less fee and tax; evaluate never returns a result
        // whose costs exceed its amount, so this value is not negative.
        long cashIn = execution.amount-execution.fee-execution.tax;
        if (heldQuantity == execution.quantity) next.remove(existing);
        else next.set(existing,position(old.ticker,old.name,heldQuantity-execution.quantity,
                execution.price,old.purchaseAmount-releasedCost));
        // Net realized profit is the cash received minus the released cost, so the fee and tax on
        // the sale lower it.
        return new Simulation(new VirtualAccount(initialCash,safeAdd(cash,cashIn),next),execution,
                releasedCost,cashIn-releasedCost);
    }

    /**
     * Sums market value, cost and profit over all positions. Total equity is cash plus market
     * value, and the rate is profit as a percentage of cost, or 0 when total cost is zero.
     */
    public AccountSnapshot snapshot() {
        long purchase = 0, market = 0, profit = 0;
        for (Position position : positions) {
            market += position.marketValue;
            purchase += position.purchaseAmount;
            profit += position.profitLoss;
        }
        double rate = purchase <= 0 ? 0 : profit * 100.0 / purchase;
        // Stamps the snapshot with the current system time, unlike simulate, whose clocks are all
        // passed in.
        return new AccountSnapshot(cash, cash + market, purchase,
                market, profit, rate, System.currentTimeMillis(), positions);
    }
    /**
     * Writes the keys that fromJson reads, storing current price under "price" and purchase amount
     * under "cost". A reloaded position therefore keeps its cost and last price, and its derived
     * figures are recomputed. Any JSON failure surfaces as IllegalStateException.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("initialCash", initialCash);
            json.put("cash", cash);
            JSONArray array = new JSONArray();
            for (Position position : positions) {
                JSONObject item = new JSONObject();
                item.put("ticker", position.ticker);
                item.put("name", position.name);
                item.put("quantity", position.quantity);
                item.put("price", position.currentPrice);
                item.put("cost", position.purchaseAmount);
                array.put(item);
            }
            json.put("positions", array);
            return json.toString();
        } catch (Exception e) {
            throw new IllegalStateException("가상계좌 저장 형식 생성 실패", e);
        }
    }

    /**
     * Reprices each position from the map while keeping quantity and cost, so market value, profit
     * and rate are rebuilt. A null map or a missing ticker keeps the last price, and a negative
     * price becomes 0.
     */
    public VirtualAccount withPrices(Map<String, Long> prices) {
        List<Position> updated = new ArrayList<>();
        for (Position position : positions) {
            long price = prices == null ? position.currentPrice :
                    Math.max(0, prices.getOrDefault(position.ticker, position.currentPrice));
            updated.add(position(position.ticker, position.name, position.quantity,
                    price, position.purchaseAmount));
        }
        return new VirtualAccount(initialCash, cash, updated);
    }

    /**
     * Result of execute: the new account and the gross amount traded.
     */
    public static final class Fill {
        public final VirtualAccount account; public final long amount;
        public Fill(VirtualAccount account, long amount) { this.account = account; this.amount = amount; }
    }

    /**
     * Result of simulate: the new account, the model's execution result and, for sells, the
     * released cost and net realized profit. Both figures are 0 for buys and for non-fills.
     */
    public static final class Simulation {
        public final VirtualAccount account; public final VirtualExecutionModel.Result execution;
        public final long netRealizedPnl;public final long releasedCost;
        public Simulation(VirtualAccount account,VirtualExecutionModel.Result execution,long releasedCost,
                long netRealizedPnl) { this.account=account; this.execution=execution;
        this.releasedCost=releasedCost; this.netRealizedPnl=netRealizedPnl; }
    }
}
