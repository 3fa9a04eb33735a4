package app.login.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One token request's stages and when each was reached (epoch ms), sent with the token as
 * "extension".
 */
public class AuthSession {
    public final JSONObject stages = new JSONObject();

    public void start() {
        mark("start");
    }

    public void refresh() {
        mark("refresh");
    }

    public void release() {
        mark("release");
    }

    public void markWaiting() {
        mark("waiting");
    }

    public void finish() {
        mark("finish");
    }

    public void complete() {
        mark("complete");
    }

    public void close() {
        mark("close");
    }

    public Object getExtension() {
        return stages;
    }

    public void mark(String stage) {
        try {
            stages.put(stage, System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
    }
}
