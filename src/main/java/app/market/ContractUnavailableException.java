/*
 * Checked IOException that fetchKospi200Contract catches to move on to the next candidate code,
 * and rethrows when none are left.
 */
package app.market;

import java.io.IOException;

public final class ContractUnavailableException extends IOException {
        public ContractUnavailableException(String message) {
            super(message);
        }
    }
