package com.mirorix.bean.camear;

/**
 * Recognition models of a product (gauss/sdk/getModel.json).
 */
public class ModelBean {

    public static class ModelDataBean {
        public String modelCode;
        public String url;
        public String version;
    }
}
