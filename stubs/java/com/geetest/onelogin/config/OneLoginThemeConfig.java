// Stand-in for the Geetest OneLogin SDK's authorisation-page settings (vendor-only SDK).
package com.geetest.onelogin.config;

public class OneLoginThemeConfig {
    public String logoImgName;
    public boolean privacyChecked;

    public static class Builder {
        public final OneLoginThemeConfig config = new OneLoginThemeConfig();

        /**
         * Only the name is kept here; the SDK also lays the logo out by its size and offsets.
         */
        public Builder setLogoImgView(String imgName, int width, int height, boolean hidden, int offsetY, int offsetYB, int offsetX) {
            config.logoImgName = hidden ? null : imgName;
            return this;
        }

        public Builder setPrivacyCheckBox(String uncheckedImgName, String checkedImgName, boolean isChecked, int width, int height) {
            config.privacyChecked = isChecked;
            return this;
        }

        public OneLoginThemeConfig build() {
            return config;
        }
    }
}
