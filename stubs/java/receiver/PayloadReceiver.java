// Stands in for the Mobile Ads SDK payload consumer interface.
package receiver;

import payload.Payload;

public interface PayloadReceiver {
    void receive(Payload payload);
}
