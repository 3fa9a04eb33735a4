package sdk.core.app.presenter;

import java.util.Map;

/**
 * A vehicle registration certificate as read by the server: res holds its labelled fields
 * (label to value), imagePath the picture it was read from.
 */
public class Data {
    private Map<String, String> res;
    private String imagePath;

    public Map<String, String> getRes() {
        return res;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
