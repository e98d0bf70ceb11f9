/*
 * Forwards each send call to the gateway's sendRequest together with the stored account config.
 * Every mode value takes the same path.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestSender {
    public final int mode;
    public final KbBrokerGateway client;
    public final AccountConfig config;
    public RequestSender(KbBrokerGateway client,AccountConfig config,int mode) {
        this.mode=mode;
        this.client=client;
        this.config=config;
    }
    public final JSONObject send(String path,JSONObject data)
        throws IOException,InterruptedException,NoSuchAlgorithmException,JSONException {
        switch (mode) {
        default:
            return client.sendRequest(config,path,data);
        }
    }
}
