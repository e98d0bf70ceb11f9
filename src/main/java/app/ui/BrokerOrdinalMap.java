/*
 * Builds a table indexed by AccountConfig.Broker ordinal that gives each listed broker a case
 * number from 1 to 6, in the order KIS, KIWOOM, TOSS, DB, LS, KB, filled once by the static block
 * at class load.
 */
package app.ui;

import com.jalrorio.mobile.model.AccountConfig;

/** AccountConfig.Broker 값별 switch 분기 번호를 담습니다. */
public abstract class BrokerOrdinalMap {

    /**
     * Sized from values() so every ordinal has a slot; any constant not assigned below keeps the
     * default 0.
     */
    public static final int[] $SwitchMap$com$jalrorio$mobile$model$AccountConfig$Broker = new int[AccountConfig.Broker.values().length];

    static {
        // Each assignment has its own try so that a constant missing at run time skips only its
        // own entry.
        try {
            $SwitchMap$com$jalrorio$mobile$model$AccountConfig$Broker[AccountConfig.Broker.KIS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jalrorio$mobile$model$AccountConfig$Broker[AccountConfig.Broker.KIWOOM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jalrorio$mobile$model$AccountConfig$Broker[AccountConfig.Broker.TOSS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jalrorio$mobile$model$AccountConfig$Broker[AccountConfig.Broker.DB.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jalrorio$mobile$model$AccountConfig$Broker[AccountConfig.Broker.LS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jalrorio$mobile$model$AccountConfig$Broker[AccountConfig.Broker.KB.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
