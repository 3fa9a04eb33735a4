package com.mirorix.bean;

/**
 * Event: the record lists are to reload; clazz names the list meant, when only one is.
 */
public class EventBusSelectDateBean {
    public boolean notifyAll;
    public Class<?> clazz;

    public boolean isNotifyAll() {
        return notifyAll;
    }

    public void setNotifyAll(boolean notifyAll) {
        this.notifyAll = notifyAll;
    }
}
