/*
 * Decides when staged exits fire and how many shares each one sells. Rates are percentages of
 * profit, and the threshold methods come in two parallel sets: one reads a HorizonTradingPolicy,
 * the other reads OperationSettings fields directly, and triggerPrice turns either set into a
 * price. targetQuantity splits a lot into three take-profit tranches, and
 * remainingAfterCompletedStage and pendingStageQuantity subtract from those tranches. Overloads
 * without a policy fall back to the manual policy built from OperationSettings.defaults().
 */
package com.jalrorio.mobile.model;

/** Pure quantity and threshold rules for staged exits. */
public final class ExitExecutionPolicy {
    private ExitExecutionPolicy() {}

    /**
     * A forced stop fires regardless of the rate; otherwise the stop fires once profitRate is at
     * or below stopTriggerRate.
     */
    public static boolean stopTriggerMet(double profitRate, HorizonTradingPolicy policy, int pendingStage,
                                         int completedProfitStage, boolean forcedStop) {
        return forcedStop || profitRate <= stopTriggerRate(policy, pendingStage, completedProfitStage);
    }

    public static boolean profitTriggerMet(double profitRate, HorizonTradingPolicy policy, int stage,
                                           int completedProfitStage) {
        // Stages fire strictly in order, so with one stage done, stage 3 returns false even when
        // the profit is above its rate.
        return stage >= 1 && stage <= 3
                && completedProfitStage == stage - 1
                && profitRate >= triggerRate(policy, stage);
    }

    public static double stopTriggerRate(HorizonTradingPolicy policy, int pendingStage, int completedProfitStage) {
        // With a profit-stage order pending, the stop line becomes +0.5%, so a fall to half a
        // percent trips it. Otherwise it is the negated policy stop, e.g. -6 for the short-term
        // bucket before any profit stage and -8 after one.
        if (pendingStage >= 1) return 0.5d;
        return -policy.automaticStopLossRate(completedProfitStage);
    }

    public static double triggerRate(HorizonTradingPolicy policy, int stage) {
        return policy.takeProfitRate(stage);
    }

    public static boolean stopTriggerMet(double profitRate, OperationSettings settings, int pendingStage,
                                         int completedProfitStage, boolean forcedStop) {
        double trigger = stopTriggerRate(settings, pendingStage, completedProfitStage);
        return forcedStop || profitRate <= trigger;
    }

    public static boolean profitTriggerMet(double profitRate, OperationSettings settings, int stage,
                                           int completedProfitStage) {
        return stage >= 1 && stage <= 3
                && completedProfitStage == stage - 1
                && profitRate >= triggerRate(settings, stage);
    }

    public static double stopTriggerRate(OperationSettings settings, int pendingStage, int completedProfitStage) {
        if (pendingStage >= 1) return 0.5d;
        // Unlike the policy overload, this 2-point widening after a profit stage has no hard-stop
        // cap.
        double compounded = settings.stopLossRate + (completedProfitStage >= 1 ? 2d : 0d);
        return -compounded;
    }

    public static double triggerRate(OperationSettings settings, int stage) {
        if (stage == 3) return settings.takeProfit3;
        if (stage == 2) return settings.takeProfit2;
        // Stage 0, or any stage other than 2 and 3, uses the first take-profit rate.
        return settings.takeProfit1;
    }

    public static int stageNumber(String stageName) {
        if ("익절1".equals(stageName)) return 1;
        if ("익절2".equals(stageName)) return 2;
        if ("익절3".equals(stageName)) return 3;
        // Unknown or null labels give 0, which profitTriggerMet rejects and triggerRate reads as
        // stage 1.
        return 0;
    }

    public static long targetQuantity(long totalQuantity, int stage) {
        return targetQuantity(totalQuantity, stage, HorizonTradingPolicy.manual(OperationSettings.defaults()));
    }

    public static long targetQuantity(long totalQuantity, int stage, HorizonTradingPolicy settings) {
        if (totalQuantity <= 0L || stage < 1 || stage > 3) return 0L;
        // A one-share lot is sold entirely in the first stage.
        if (totalQuantity == 1L) return stage == 1 ? 1L : 0L;
        if (settings == null) settings = HorizonTradingPolicy.manual(OperationSettings.defaults());
        // Stages 1 and 2 take their ratio of the whole lot, rounded down, and stage 3 gets the
        // rest. Ratio 3 is therefore never read, and the tranches sum to totalQuantity; 10 shares
        // at the manual 40/30/30 split give 4, 3, 3.
        long first = Math.min(totalQuantity, totalQuantity * settings.takeProfitRatio(1) / 100L);
        long remainingAfterFirst = totalQuantity - first;
        long second = Math.min(remainingAfterFirst, totalQuantity * settings.takeProfitRatio(2) / 100L);
        long third = Math.max(0L, remainingAfterFirst - second);
        // Move any one-share tranche to a neighbouring non-empty stage so that
        // the complete lot is preserved without a single-share sale stage.
        if (first == 1L) {
            third += first;
            first = 0L;
        }
        if (second == 1L) {
            third += second;
            second = 0L;
        }
        // A lone stage-3 share joins stage 2 if that stage holds two or more, else stage 1; if
        // neither has two or more, the share stays where it is.
        if (third == 1L) {
            if (second >= 2L) {
                second += third;
                third = 0L;
            } else if (first >= 2L) {
                first += third;
                third = 0L;
            }
        }
        if (stage == 1) return first;
        if (stage == 2) return second;
        return third;
    }

    public static long remainingAfterCompletedStage(long totalQuantity, int completedStage) {
        return remainingAfterCompletedStage(totalQuantity, completedStage, HorizonTradingPolicy.manual(OperationSettings.defaults()));
    }

    public static long remainingAfterCompletedStage(long totalQuantity, int completedStage, HorizonTradingPolicy settings) {
        long remaining = Math.max(0L, totalQuantity);
        // Subtracts the target of each completed stage, at most three stages; a completedStage of
        // 0 or less returns the whole lot. With manual defaults, 10 shares and two completed
        // stages leave 10 - 4 - 3 = 3.
        for (int stage = 1; stage <= Math.min(3, completedStage); stage++) {
            remaining = Math.max(0L, remaining - targetQuantity(totalQuantity, stage, settings));
        }
        return remaining;
    }

    public static long pendingStageQuantity(long totalQuantity, long filledQuantity, int stage,
                                            long completedQuantity) {
        return pendingStageQuantity(totalQuantity, filledQuantity, stage, completedQuantity,
                HorizonTradingPolicy.manual(OperationSettings.defaults()));
    }

    public static long pendingStageQuantity(long totalQuantity, long filledQuantity, int stage,
                                            long completedQuantity, HorizonTradingPolicy settings) {
        long target = targetQuantity(totalQuantity, stage, settings);
        // The fill is capped by the stage's target minus what that stage has already sold: target
        // 4, 1 done and 5 filled gives 3.
        long stageRemaining = Math.max(0L, target - Math.max(0L, completedQuantity));
        return Math.min(Math.max(0L, filledQuantity), stageRemaining);
    }

    public static long pendingStopQuantity(long totalQuantity, long filledQuantity, int pendingStage,
                                           long stageCompleted, int completedProfitStage, boolean manual) {
        // A second or later pending stage reports no stop quantity. Manual mode, a completed
        // profit stage, a single filled share or a pending first stage each release the whole
        // fill.
        if (filledQuantity <= 0L || pendingStage >= 2) return 0L;
        if (manual || completedProfitStage >= 1 || filledQuantity == 1L) return filledQuantity;
        if (pendingStage >= 1) return filledQuantity;
        // Before any profit stage, an automatic stop sells only the first half of the lot.
        long half = Math.max(1L, (totalQuantity + 1L) / 2L);
        long stageRemaining = Math.max(0L, half - Math.max(0L, stageCompleted));
        return Math.min(filledQuantity, stageRemaining);
    }

    public static long triggerPrice(long basePrice, OperationSettings settings, String label,
                                    int pendingStage, int completedProfitStage) {
        if (basePrice <= 0L || settings == null) return 0L;
        // Any label other than the stop label goes through stageNumber, so unknown labels price at
        // takeProfit1.
        double rate = "손절".equals(label)
                ? stopTriggerRate(settings, pendingStage, completedProfitStage)
                : triggerRate(settings, stageNumber(label));
        return Math.max(1L, Math.round(basePrice * (1d + rate / 100d)));
    }

    public static long triggerPrice(long basePrice, HorizonTradingPolicy settings, String label,
                                    int pendingStage, int completedProfitStage) {
        if (basePrice <= 0L || settings == null) return 0L;
        double rate = "손절".equals(label)
                ? stopTriggerRate(settings, pendingStage, completedProfitStage)
                : triggerRate(settings, stageNumber(label));
        // Rates are percent offsets from basePrice, rounded and never below 1. Base 10,000 under
        // the short-term policy gives 10,800 for stage 1 and 9,400 for a stop before any profit
        // stage.
        return Math.max(1L, Math.round(basePrice * (1d + rate / 100d)));
    }
}
