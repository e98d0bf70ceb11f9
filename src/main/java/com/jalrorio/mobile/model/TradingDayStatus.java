package com.jalrorio.mobile.model;

import java.time.LocalDate;

/**
 * 분석 기준일이 주말·휴장일처럼 실제 시장 데이터가 없는 날인지 기록합니다.
 */
public final class TradingDayStatus {
    /**
     * Immutable. date is stored exactly as passed, null included, and only source and detail are
     * replaced by empty strings.
     */
    public final LocalDate date;
    public final boolean open;
    public final boolean confirmed;
    public final String source;
    public final String detail;

    /** null인 source·detail은 빈 문자열로 저장합니다. */
    public TradingDayStatus(LocalDate date, boolean open, boolean confirmed,
                            String source, String detail) {
        this.date = date;
        this.open = open;
        this.confirmed = confirmed;
        this.source = source == null ? "" : source;
        this.detail = detail == null ? "" : detail;
    }
}
