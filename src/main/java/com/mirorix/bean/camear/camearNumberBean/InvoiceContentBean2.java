/*
 * Serializable holder for one invoice response: an action id, a raw res string, a success flag, a
 * message and an outside number. Two inner classes describe a nested result shape. ResBean carries
 * success, outside_no, a Data object and a time stamp, and Data wraps a list of
 * InvoiceContentBean.ResultBean. The accessors only store and return values and never check or
 * convert a field.
 */
package com.mirorix.bean.camear.camearNumberBean;

import com.mirorix.bean.camear.InvoiceContentBean;

import java.io.Serializable;
import java.util.List;

public class InvoiceContentBean2 implements Serializable {
    public String actionId;
    /**
     * Kept as a plain string. Nothing in this class fills ResBean from it.
     */
    public String res;
    public boolean success;
    public String message;
    public String outside_no;

    public String getActionId() {
        return actionId;
    }

    public String getMessage() {
        return message;
    }

    public String getOutside_no() {
        return outside_no;
    }

    public String getRes() {
        return res;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOutside_no(String outside_no) {
        this.outside_no = outside_no;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * This is an inner, non-static class, so creating one from Java needs an enclosing
     * InvoiceContentBean2 instance. It repeats the outer success and outside_no names and adds
     * data and time_stamp.
     */
    public class ResBean {
        public boolean success;
        public String outside_no;
        public Data data;
        /**
         * A plain long; this class applies no unit or conversion to it.
         */
        public long time_stamp;

        public Data getData() {
            return data;
        }

        public String getOutside_no() {
            return outside_no;
        }

        public boolean getSuccess() {
            return success;
        }

        public long getTime_stamp() {
            return time_stamp;
        }

        public void setData(Data data) {
            this.data = data;
        }

        public void setOutside_no(String outside_no) {
            this.outside_no = outside_no;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setTime_stamp(long time_stamp) {
            this.time_stamp = time_stamp;
        }
    }

    /**
     * Also an inner, non-static class. Its result list stays null until setResult is called.
     */
    public class Data {
        public List<InvoiceContentBean.ResultBean> result;

        public List<InvoiceContentBean.ResultBean> getResult() {
            return result;
        }

        public void setResult(List<InvoiceContentBean.ResultBean> result) {
            this.result = result;
        }
    }

}
