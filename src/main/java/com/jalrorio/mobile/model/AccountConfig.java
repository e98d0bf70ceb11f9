/*
 * Immutable, normalized broker connection settings. The constructors fill defaults and trim input,
 * then baseUrl, validate and maskedAccount branch on broker and mode to pick an endpoint, list
 * input problems and build a masked account string. The shorter constructors chain to the
 * seven-argument one, defaulting the broker to KIS and the data mode to the trading mode.
 */
package com.jalrorio.mobile.model;

import java.util.ArrayList;
import java.util.List;

public final class AccountConfig {
    public enum Mode { PAPER, REAL, VIRTUAL }

    public enum Broker { KIS("한국투자증권"), KIWOOM("키움증권"), TOSS("토스증권"), DB("DB증권"), LS("LS증권"), KB("KB증권"); public final String label; Broker(String label) { this.label = label; } }

    public final Broker broker;
    public final Mode mode;
    public final Mode dataMode;
    public final String appKey;
    public final String appSecret;
    public final String accountNumber;
    public final String productCode;

    public AccountConfig(Mode mode, String appKey, String appSecret, String accountNumber, String productCode) {
        this(Broker.KIS, mode, appKey, appSecret, accountNumber, productCode);
    }

    public AccountConfig(Broker broker, Mode mode, String appKey, String appSecret, String accountNumber, String productCode) {
        this(broker, mode, mode, appKey, appSecret, accountNumber, productCode);
    }

    public AccountConfig(Broker broker, Mode mode, Mode dataMode, String appKey, String appSecret, String accountNumber, String productCode) {
        this.broker = broker == null ? Broker.KIS : broker;
        this.mode = mode == null ? Mode.PAPER : mode;
        // Only REAL survives here, and PAPER, VIRTUAL and null all become PAPER, so a VIRTUAL
        // account resolves to the non-real endpoint in baseUrl.
        this.dataMode = dataMode == Mode.REAL ? Mode.REAL : Mode.PAPER;
        this.appKey = clean(appKey);
        this.appSecret = clean(appSecret);
        // Dashes are stripped after trimming so validate can match pure digits; for example, "
        // 1234-5678 " becomes 12345678.
        this.accountNumber = clean(accountNumber).replace("-", "");
        this.productCode = clean(productCode);
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * Only KIWOOM and the fallback branch depend on dataMode, and the other brokers get one
     * endpoint whatever the mode. Any broker not matched above falls through to the KIS pair.
     */
    public String baseUrl() {
        if (broker == Broker.KIWOOM) return isDataReal() ? "https://api.kiwoom.com" : "https://mockapi.kiwoom.com";
        if (broker == Broker.TOSS) return "https://openapi.tossinvest.com";
        if (broker == Broker.DB) return "https://openapi.dbsec.co.kr:8443";
        if (broker == Broker.LS) return "https://openapi.ls-sec.co.kr:8080";
        if (broker == Broker.KB) return "https://developer.kbsec.com:32484";
        return isDataReal() ? "https://openapi.koreainvestment.com:9443" : "https://openapivts.koreainvestment.com:29443";
    }

    public boolean isVirtual() { return mode == Mode.VIRTUAL; }

    public boolean isReal() { return mode == Mode.REAL; }
    public boolean isDataReal() { return dataMode == Mode.REAL; }

    public String modeLabel() { return isVirtual() ? "가상" : isReal() ? "실전" : "모의"; }

    public boolean isValid() { return validate().isEmpty(); }

    public List<String> validate() {
        List<String> problems = new ArrayList<>();
        // VIRTUAL accounts return an empty list before any check, so they count as valid even with
        // blank keys.
        if (isVirtual()) return problems;
        if (appKey.length() < 10) problems.add("App Key를 확인하세요.");
        if (appSecret.length() < 20) problems.add("App Secret을 확인하세요.");
        if (broker == Broker.KIS && !accountNumber.matches("\\d{8}")) {
            problems.add("계좌번호 앞 8자리를 입력하세요.");
        }
        if (broker == Broker.KIS && !productCode.matches("\\d{2}")) {
            problems.add("계좌상품코드 2자리를 입력하세요.");
        }
        // For these brokers only the account number is checked, for 6 to 20 digits, and the
        // product code is ignored.
        if ((broker == Broker.KIWOOM || broker == Broker.DB || broker == Broker.LS || broker == Broker.KB)
                && !accountNumber.matches("\\d{6,20}")) problems.add(broker.label + " 계좌번호를 입력하세요.");
        if (broker == Broker.TOSS && !accountNumber.matches("\\d{1,20}")) problems.add("토스증권 accountSeq를 입력하세요.");
        // Rejecting only PAPER leaves REAL as the only accepted mode for TOSS and KB, because
        // VIRTUAL already returned above.
        if (broker == Broker.TOSS && mode == Mode.PAPER) problems.add("토스증권 Open API는 별도 모의 URL이 없어 실전 환경으로만 연결하세요.");
        if (broker == Broker.KB && mode == Mode.PAPER) problems.add("KB증권 Open API 베타는 실전 계좌만 연결할 수 있습니다.");
        return problems;
    }

    public String maskedAccount() {
        if (broker == Broker.KIWOOM) {
            if (accountNumber.isEmpty()) return "키움 계좌 미설정";
            // Keeps the first three and last two digits, so 1234567890 shows as 123****90; numbers
            // of four digits or fewer are shown whole.
            String value = accountNumber.length() <= 4 ? accountNumber : accountNumber.substring(0, 3) + "****" + accountNumber.substring(accountNumber.length() - 2);
            return "키움 " + value;
        }
        if (broker == Broker.TOSS) {
            return accountNumber.isEmpty() ? "토스 accountSeq 미설정" : "토스 accountSeq " + accountNumber;
        }
        if (broker == Broker.DB || broker == Broker.LS || broker == Broker.KB) {
            if (accountNumber.isEmpty()) return broker.label + " 계좌 미설정";
            String value = accountNumber.length() <= 4 ? accountNumber : accountNumber.substring(0, 3) + "****" + accountNumber.substring(accountNumber.length() - 2);
            return broker.label + " " + value;
        }
        // On the KIS path the account shows as unset unless exactly eight digits are stored;
        // otherwise 12345678 with product code 01 gives 1234****-01.
        if (accountNumber.length() != 8) return "미설정";
        return accountNumber.substring(0, 4) + "****-" + productCode;
    }
}
