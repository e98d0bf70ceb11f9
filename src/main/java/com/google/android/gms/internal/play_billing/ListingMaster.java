package com.google.android.gms.internal.play_billing;

import app.market.StringPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The KIS listing-master cache (codesByMarket: market to code list, j: market to fetch time) and
 * its zip parser; also the holder of the activity (j) behind the ad privacy-options form.
 * A master line (MS949) is: short code (9 chars), standard code (12), name, then a fixed tail of
 * 227 chars for KOSPI and 221 for KOSDAQ whose first 2 chars are the group code (ST stock, EF ETF,
 * EN ETN, ...).
 */
public final class ListingMaster {
    public Object codesByMarket;
    public Object j;

    public ListingMaster(int kind) {
        this.codesByMarket = new HashMap();
        this.j = new HashMap();
    }

    public ListingMaster(Object activity) {
        this.j = activity;
    }

    /** The listed stocks (no ETF or ETN) of the zipped master file, as (code, name). */
    public static ArrayList parseListedStocks(InputStream zip, String market) throws IOException {
        int tail = "KOSPI".equals(market) ? 227 : 221;
        ArrayList codes = new ArrayList();
        ZipInputStream in = new ZipInputStream(zip);
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null && !entry.getName().endsWith(".mst")) {
        }
        if (entry == null) {
            return codes;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("MS949")));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.length() < tail + 21) {
                continue;
            }
            String head = line.substring(0, line.length() - tail);
            String group = line.substring(line.length() - tail, line.length() - tail + 2);
            String code = head.substring(0, 9).trim();
            if (!code.matches("[0-9A-Z]{6}") || "EF".equals(group) || "EN".equals(group)) {
                continue;
            }
            codes.add(new StringPair(code, head.substring(21).trim()));
        }
        return codes;
    }
}
