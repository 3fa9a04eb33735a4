/*
 * Holds the fields of one checked invoice as plain mutable data: buyer and seller names, tax
 * numbers, addresses and bank info, codes and dates, status flags, monetary figures, and a
 * detail_list of DetailListBean line entries. Every field is public and every getter and setter
 * only reads or writes that field, so both access paths see the same state. Each value, including
 * amounts, counts and flags, is a String, so nothing here parses, sums or validates them.
 */
package com.mirorix.bean.camear;

import java.util.List;

public class InvoiceCheckBean {

    /**
     * Status and flag fields such as inv_status and cancel_flag are stored as text, so checks
     * against them are string comparisons and a null must be handled first.
     */
    public String inv_status;
    /**
     * amount, total_tax and total are independent strings; no method derives one from the others
     * or checks that they agree.
     */
    public String amount;
    /**
     * verify_date and create_date are unparsed text, so comparing them as dates needs parsing
     * first, with malformed values left to the caller.
     */
    public String verify_date;
    public String seller_address;
    public String seller_name;
    public String machine_no;
    /**
     * A String rather than an int, so a caller wanting a number must parse it and handle null or
     * non-numeric text.
     */
    public String verify_count;
    public String check_code;
    public String note;
    public String buyer_bank_info;
    public String cancel_flag;
    public String total_tax;
    public String buyer_name;
    public String seller_tax_no;
    public String seller_bank_info;
    /**
     * Named as it stands, including the capital O; the getter and setter follow the same spelling,
     * so renaming the field means renaming all three.
     */
    public String productO_oil_flag;
    public String buyer_address;
    public String buyer_tax_no;
    public String invoice_code;
    public String invoice_no;
    public String create_date;
    public String total;
    /**
     * Holds the list reference as set, so it may be null, empty, or shared with other code that
     * changes it.
     */
    public List<DetailListBean> detail_list;

    public String getInv_status() {
        return inv_status;
    }

    public void setInv_status(String inv_status) {
        this.inv_status = inv_status;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getVerify_date() {
        return verify_date;
    }

    public void setVerify_date(String verify_date) {
        this.verify_date = verify_date;
    }

    public String getSeller_address() {
        return seller_address;
    }

    public void setSeller_address(String seller_address) {
        this.seller_address = seller_address;
    }

    public String getSeller_name() {
        return seller_name;
    }

    public void setSeller_name(String seller_name) {
        this.seller_name = seller_name;
    }

    public String getMachine_no() {
        return machine_no;
    }

    public void setMachine_no(String machine_no) {
        this.machine_no = machine_no;
    }

    public String getVerify_count() {
        return verify_count;
    }

    public void setVerify_count(String verify_count) {
        this.verify_count = verify_count;
    }

    public String getCheck_code() {
        return check_code;
    }

    public void setCheck_code(String check_code) {
        this.check_code = check_code;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getBuyer_bank_info() {
        return buyer_bank_info;
    }

    public void setBuyer_bank_info(String buyer_bank_info) {
        this.buyer_bank_info = buyer_bank_info;
    }

    public String getCancel_flag() {
        return cancel_flag;
    }

    public void setCancel_flag(String cancel_flag) {
        this.cancel_flag = cancel_flag;
    }

    public String getTotal_tax() {
        return total_tax;
    }

    public void setTotal_tax(String total_tax) {
        this.total_tax = total_tax;
    }

    public String getBuyer_name() {
        return buyer_name;
    }

    public void setBuyer_name(String buyer_name) {
        this.buyer_name = buyer_name;
    }

    public String getSeller_tax_no() {
        return seller_tax_no;
    }

    public void setSeller_tax_no(String seller_tax_no) {
        this.seller_tax_no = seller_tax_no;
    }

    public String getSeller_bank_info() {
        return seller_bank_info;
    }

    public void setSeller_bank_info(String seller_bank_info) {
        this.seller_bank_info = seller_bank_info;
    }

    public String getProductO_oil_flag() {
        return productO_oil_flag;
    }

    public void setProductO_oil_flag(String productO_oil_flag) {
        this.productO_oil_flag = productO_oil_flag;
    }

    public String getBuyer_address() {
        return buyer_address;
    }

    public void setBuyer_address(String buyer_address) {
        this.buyer_address = buyer_address;
    }

    public String getBuyer_tax_no() {
        return buyer_tax_no;
    }

    public void setBuyer_tax_no(String buyer_tax_no) {
        this.buyer_tax_no = buyer_tax_no;
    }

    public String getInvoice_code() {
        return invoice_code;
    }

    public void setInvoice_code(String invoice_code) {
        this.invoice_code = invoice_code;
    }

    public String getInvoice_no() {
        return invoice_no;
    }

    public void setInvoice_no(String invoice_no) {
        this.invoice_no = invoice_no;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public List<DetailListBean> getDetail_list() {
        return detail_list;
    }

    /**
     * Passing null leaves detail_list null, and getDetail_list then returns null rather than an
     * empty list.
     */
    public void setDetail_list(List<DetailListBean> detail_list) {
        this.detail_list = detail_list;
    }

    /**
     * One line of detail_list; count, unit_price, amount, tax and tax_rate are Strings with no
     * arithmetic here, so checking one against the others is left to callers.
     */
    public static class DetailListBean {

        public String name;
        public String tax;
        public String amount;
        public String count;
        public String tax_rate;
        public String unit;
        public String type;
        public String unit_price;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTax() {
            return tax;
        }

        public void setTax(String tax) {
            this.tax = tax;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getTax_rate() {
            return tax_rate;
        }

        public void setTax_rate(String tax_rate) {
            this.tax_rate = tax_rate;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUnit_price() {
            return unit_price;
        }

        public void setUnit_price(String unit_price) {
            this.unit_price = unit_price;
        }
    }
}
