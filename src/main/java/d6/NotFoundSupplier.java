package d6;

import java.io.IOException;
import java.util.function.Supplier;

/** Supplies the error for an order missing from the broker's open list (kind 9: Kiwoom cancel). */
public final class NotFoundSupplier implements Supplier<IOException> {
    public final int kind;

    public NotFoundSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public IOException get() {
        return new IOException("원주문 또는 미체결 잔량 변경 · 취소 미전송");
    }
}
