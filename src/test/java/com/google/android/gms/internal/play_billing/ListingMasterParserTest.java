/*
 * Checks the reading of the KIS listing master. The master is a zip of fixed-width rows encoded in
 * MS949. parseListedStocks reads the rows and returns code and name pairs for ordinary stocks,
 * dropping ETF and ETN rows. The test builds a zip in memory with one entry per market and passes
 * it in as a stream.
 */
package com.google.android.gms.internal.play_billing;

import static org.junit.Assert.assertEquals;

import app.market.StringPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The KIS listing master zip yields listed stocks without ETFs and ETNs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListingMasterParserTest {

    /**
     * Builds one row. The 9-character code and the 12-character standard code are followed by the
     * name, padded with spaces to 61 characters. Then come the group code and '0' filler up to
     * tail characters, and the row ends in CRLF.
     */
    private static String line(String code, String standard, String name, String group, int tail) {
        StringBuilder row = new StringBuilder(String.format("%-9s%-12s", code, standard)).append(name);
        while (row.length() < 21 + 40) row.append(' ');
        StringBuilder rest = new StringBuilder(group);
        while (rest.length() < tail) rest.append('0');
        return row.append(rest).append("\r\n").toString();
    }

    /**
     * Writes the text as the zip's only entry, using the MS949 encoding that the parser has to
     * decode.
     */
    private static byte[] zip(String file, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(file));
            out.write(text.getBytes(Charset.forName("MS949")));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void readsStocksOfEachMarketAndSkipsEtfAndEtn() throws Exception {
        // Group codes ST, EF, EN and ST. Only the two ST rows are kept, including the code 00104K
        // that contains a letter.
        String kospi = line("005930", "KR7005930003", "삼성전자", "ST", 227)
                + line("069500", "KR7069500007", "KODEX 200", "EF", 227)
                + line("Q50000", "KRG500000001", "삼성 인버스 ETN", "EN", 227)
                + line("00104K", "KR700104K001", "CJ4우(전환)", "ST", 227);
        ArrayList codes = ListingMaster.parseListedStocks(new ByteArrayInputStream(zip("kospi_code.mst", kospi)), "KOSPI");
        assertEquals(2, codes.size());
        assertEquals("005930", ((StringPair) codes.get(0)).first);
        assertEquals("삼성전자", ((StringPair) codes.get(0)).second);
        assertEquals("00104K", ((StringPair) codes.get(1)).first);

        // KOSDAQ rows use a 221-character tail instead of KOSPI's 227, so each market is read with
        // its own row width.
        String kosdaq = line("086520", "KR7086520004", "에코프로", "ST", 221);
        ArrayList kosdaqCodes = ListingMaster.parseListedStocks(new ByteArrayInputStream(zip("kosdaq_code.mst", kosdaq)), "KOSDAQ");
        assertEquals(1, kosdaqCodes.size());
        assertEquals("에코프로", ((StringPair) kosdaqCodes.get(0)).second);
    }
}
