/*
 * Maps one object to another, choosing the mapping from the integer kind fixed at construction.
 * Some kinds ignore the argument and return a new empty collection, record or JSON array, so an
 * instance can act as a factory. Other kinds cast the argument to the type that kind expects and
 * return one of its fields. A mismatched argument fails with a ClassCastException, so callers must
 * pair each kind with the right input type.
 */
package com.jalrorio.mobile.model;

import d6.j_2;
import d6.k_2;

import e6.a0_2;
import e6.s_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import data.DataRecord;

import stats.StatsBucket;

import app.scoring.CandidateStrategyScore;
import scoring.ScoreGroup;
import scoring.ScoreSummary;
import app.scoring.StockRecord;

import org.json.JSONArray;

public final class SwitchFunction implements Function {

    // Selects which mapping apply() performs.
    public final int kind;

    public SwitchFunction(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object obj) {
        // Several kinds give the same result, for example 0, 1, 9 and 11 each return a new
        // ArrayList, and 18 to 21 each return the ticker, so callers can use any of them.
        int switchingOn = this.kind;
        // Case 4 returns this empty string when the node matches neither of its two tests.
        String fallback = "";
        switch (switchingOn) {
            case 0:
                return new ArrayList();
            case 1:
                return new ArrayList();
            case 2:
                return ((SectorMarketSnapshot.Entry) obj).name;
            case 3:
                // Reads the holder's field through k_2.k, then nulls that field, so the holder no
                // longer refers to it after this call.
                j_2 holder = (j_2) obj;
                String released = k_2.k(holder.a);
                holder.a = null;
                return released;
            case 4:
                s_2 node = (s_2) obj;
                return node instanceof a0_2 ? ((a0_2) node).I() : node.p("br") ? "\n" : fallback;
            case 5:
                // Returns a read-only view of the given list, so adding to the view throws
                // UnsupportedOperationException.
                return Collections.unmodifiableList((List) obj);
            case 6:
                return new HashMap();
            case 7:
                return ((s_2) obj).v();
            case 8:
                return new WeakHashMap();
            case 9:
                return new ArrayList();
            case 10:
                return new LinkedHashSet();
            case 11:
                return new ArrayList();
            case 12:
                return ((BrokerExecution) obj).tradeDate;
            case 13:
                return ((BrokerExecution) obj).tradeTime;
            case 14:
                return ((BrokerExecution) obj).executionKey;
            case 15:
                DataRecord record = new DataRecord();
                // Sets the label to an empty string before the record is returned.
                record.label = "";
                return record;
            case 16:
                return new StatsBucket();
            case 17:
                return new JSONArray();
            case 18:
                return ((StockRecord) obj).ticker;
            case 19:
                return ((StockRecord) obj).ticker;
            case 20:
                return ((StockRecord) obj).ticker;
            case 21:
                return ((StockRecord) obj).ticker;
            case 22:
                return new StockRecord();
            case 23:
                return new ScoreGroup();
            case 24:
                return new ScoreSummary();
            case 25:
                return ((CandidateStrategyScore) obj).candidate.stock.ticker;
            case 26:
                return ((CandidateStrategyScore) obj).candidate.stock.ticker;
            case 27:
                return ((CandidateStrategyScore) obj).candidate.stock.ticker;
            default:
                // Any kind above 27 takes the argument as a map entry and casts its key to String,
                // so a key of another type throws ClassCastException.
                return (String) ((Map.Entry) obj).getKey();
        }
    }
}
