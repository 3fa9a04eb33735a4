package com.mirorix.bean;

/**
 * Asks every open screen to close; with showMain the main page stays.
 */
public class AllFinishEvent {
    private boolean showMain;

    public AllFinishEvent() {
    }

    public AllFinishEvent(boolean showMain) {
        this.showMain = showMain;
    }

    public boolean isShowMain() {
        return showMain;
    }
}
