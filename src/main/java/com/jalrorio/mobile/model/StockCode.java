package com.jalrorio.mobile.model;

/** 종목코드 정규식. */
public final class StockCode {
    /** 숫자로 시작하는 6자리 영숫자 코드와 7자리 숫자 코드를 허용한다. */
    public static final String PATTERN = "(?:[0-9][0-9A-Z]{5}|[0-9]{7})";

    /** 앞뒤가 영숫자가 아닌 경계에서만 종목코드를 잡는 토큰 패턴이다. */
    public static final String TOKEN_PATTERN = "(?<![0-9A-Za-z])("
            + PATTERN + ")(?![0-9A-Za-z])";

    /**
     * Holds only the pattern constants and is not instantiable.
     */
    private StockCode() {
    }
}
