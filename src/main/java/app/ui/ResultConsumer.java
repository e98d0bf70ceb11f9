/*
 * Handles a result according to kind. Kind 0 takes a date string, stores it as the activity's
 * lastSyncDate and rebuilds the performance view. Any other kind takes an exception and shows a
 * failure dialog with a readable message.
 */
package app.ui;

import com.jalrorio.mobile.MainActivity;

import java.time.LocalDate;
import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {

        private final int kind;
        private final MainActivity activity;

        public ResultConsumer(MainActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public void accept(Object value) {
            switch (kind) {
                case 0:
                    String value1 = (String) value;
                    // LocalDate.parse throws on text that is not in yyyy-MM-dd form.
                    activity.lastSyncDate = LocalDate.parse(value1);
                    activity.buildPerformanceView();
                    break;
                default:
                    Exception e = (Exception) value;
                    String m = e.getMessage();
                    // Falls back to the exception's simple class name when the message is null or
                    // only whitespace.
                    String message = m == null || m.trim().isEmpty() ? e.getClass().getSimpleName() : m;
                    // Two known message fragments are replaced by fixed Korean explanations,
                    // checked in this order; any other message is shown unchanged.
                    if (message.contains("APTR0058"))
                        message = "실전 App Key의 사용자 ID와 조회 계좌가 일치하지 않습니다. KIS Developers에서 이 계좌 소유자의 실전 App Key와 Open API 계좌 등록을 확인하세요. 기존 투자 모드는 변경되지 않았습니다.";
                    else if (message.contains("Unable to resolve host") || message.contains("No address associated with hostname"))
                        message = "증권사 서버 주소를 확인할 수 없습니다. 인터넷과 DNS 연결을 확인하세요. 기존 투자 모드는 변경되지 않았습니다.";
                    activity.createThemedDialog().setTitle("처리 실패").setMessage(message).setPositiveButton("확인", null).show();
                    break;
            }
        }
    }
