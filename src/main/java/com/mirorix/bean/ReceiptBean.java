/*
 * Keeps a check-state string, a code, an image path, a repeat count and a list of ResultBean
 * entries. Each entry carries an invoice DetailsBean with its ItemsBean lines, an ExtraBean of
 * auxiliary lists, and an orientation, type and region. Accessors exist for chaeck_receipt_state,
 * imgPath and result only; code and repeatNumber are reached solely through their public fields.
 * Every accessor only reads or assigns its field, so the file has no validation, conversion or
 * copying.
 */
package com.mirorix.bean;

import java.util.List;

/**
 * 拍照识别发票结果类
 *
 */

public class ReceiptBean {

    public String chaeck_receipt_state;//验证结果
    /**
     * Has no getter or setter, so code that works only through accessors cannot read or change it;
     * it is null until written directly.
     */
    public String code;
    public String imgPath;
    /**
     * An int with no accessor; it reads 0 until written, and nothing here keeps it in step with
     * the size of result.
     */
    public int repeatNumber; //重复次数
    /**
     * Null until set; holds the reference passed to setResult or written directly, so later
     * changes to that list are visible here.
     */
    public List<ResultBean> result;

    public String getChaeck_receipt_state() {
        return chaeck_receipt_state;
    }

    /**
     * Overwrites the check state with whatever string is given, null included.
     */
    public void setChaeck_receipt_state(String chaeck_receipt_state) {
        this.chaeck_receipt_state = chaeck_receipt_state;
    }
    public String getImgPath() {
        return imgPath;
    }
    /**
     * Stores the path string as given, with no check that it names an existing file.
     */
    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    /**
     * Returns the live list, not a copy; changes made through it alter this bean.
     */
    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * Same shape as ReceiptBXResultBean.ResultBean but a distinct type, so one cannot be passed
     * where the other is expected; moving data across needs a field-by-field copy.
     */
    public static class ResultBean {

        public DetailsBean details;
        public ExtraBean extra;
        /**
         * Reads 0 until set; no range is enforced here.
         */
        public int orientation;
        public String type;
        /**
         * Null until set; no length is enforced, so an index into it must be checked against its
         * size.
         */
        public List<Integer> region;

        public DetailsBean getDetails() {
            return details;
        }

        public void setDetails(DetailsBean details) {
            this.details = details;
        }

        public ExtraBean getExtra() {
            return extra;
        }

        public void setExtra(ExtraBean extra) {
            this.extra = extra;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<Integer> getRegion() {
            return region;
        }

        public void setRegion(List<Integer> region) {
            this.region = region;
        }

        /**
         * All invoice fields are Strings, amounts included, so summing or comparing pretax_amount,
         * tax and total needs parsing by the caller, with null and empty text handled there.
         */
        public static class DetailsBean {

            public String buyer;
            public String buyer_addr_tel;
            public String buyer_bank_account;
            public String buyer_tax_id;
            public String check_code;
            public String city;
            public String code;
            /**
             * Kept apart from code; nothing in this class compares them, so any match check
             * between the two is left to callers.
             */
            public String code_confirm;
            public String company_seal;
            public String date;
            public String form_name;
            public String form_type;
            public String issuer;
            public String item_names;
            public String kind;
            public String number;
            /**
             * Like code_confirm, independent of number; this class never compares them.
             */
            public String number_confirm;
            public String pretax_amount;
            public String province;
            public String receiptor;
            public String remark;
            public String reviewer;
            public String seller;
            public String seller_addr_tel;
            public String seller_bank_account;
            public String seller_tax_id;
            public String tax;
            public String total;
            /**
             * Kept as opaque text that this class neither decodes nor checks; its accessors sit
             * directly after it rather than with the others.
             */
            public String ciphertext;

            public String getCiphertext() {
                return ciphertext;
            }

            public void setCiphertext(String ciphertext) {
                this.ciphertext = ciphertext;
            }

            /**
             * Declared below ciphertext's accessors, apart from the other fields; null until set,
             * and setItems keeps the caller's list rather than a copy.
             */
            public List<ItemsBean> items;

            public String getBuyer() {
                return buyer;
            }

            public void setBuyer(String buyer) {
                this.buyer = buyer;
            }

            public String getBuyer_addr_tel() {
                return buyer_addr_tel;
            }

            public void setBuyer_addr_tel(String buyer_addr_tel) {
                this.buyer_addr_tel = buyer_addr_tel;
            }

            public String getBuyer_bank_account() {
                return buyer_bank_account;
            }

            public void setBuyer_bank_account(String buyer_bank_account) {
                this.buyer_bank_account = buyer_bank_account;
            }

            public String getBuyer_tax_id() {
                return buyer_tax_id;
            }

            public void setBuyer_tax_id(String buyer_tax_id) {
                this.buyer_tax_id = buyer_tax_id;
            }

            public String getCheck_code() {
                return check_code;
            }

            public void setCheck_code(String check_code) {
                this.check_code = check_code;
            }

            public String getCity() {
                return city;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public String getCode() {
                return code;
            }

            public void setCode(String code) {
                this.code = code;
            }

            public String getCode_confirm() {
                return code_confirm;
            }

            public void setCode_confirm(String code_confirm) {
                this.code_confirm = code_confirm;
            }

            public String getCompany_seal() {
                return company_seal;
            }

            public void setCompany_seal(String company_seal) {
                this.company_seal = company_seal;
            }

            public String getDate() {
                return date;
            }

            public void setDate(String date) {
                this.date = date;
            }

            public String getForm_name() {
                return form_name;
            }

            public void setForm_name(String form_name) {
                this.form_name = form_name;
            }

            public String getForm_type() {
                return form_type;
            }

            public void setForm_type(String form_type) {
                this.form_type = form_type;
            }

            public String getIssuer() {
                return issuer;
            }

            public void setIssuer(String issuer) {
                this.issuer = issuer;
            }

            public String getItem_names() {
                return item_names;
            }

            public void setItem_names(String item_names) {
                this.item_names = item_names;
            }

            public String getKind() {
                return kind;
            }

            public void setKind(String kind) {
                this.kind = kind;
            }

            public String getNumber() {
                return number;
            }

            public void setNumber(String number) {
                this.number = number;
            }

            public String getNumber_confirm() {
                return number_confirm;
            }

            public void setNumber_confirm(String number_confirm) {
                this.number_confirm = number_confirm;
            }

            public String getPretax_amount() {
                return pretax_amount;
            }

            public void setPretax_amount(String pretax_amount) {
                this.pretax_amount = pretax_amount;
            }

            public String getProvince() {
                return province;
            }

            public void setProvince(String province) {
                this.province = province;
            }

            public String getReceiptor() {
                return receiptor;
            }

            public void setReceiptor(String receiptor) {
                this.receiptor = receiptor;
            }

            public String getRemark() {
                return remark;
            }

            public void setRemark(String remark) {
                this.remark = remark;
            }

            public String getReviewer() {
                return reviewer;
            }

            public void setReviewer(String reviewer) {
                this.reviewer = reviewer;
            }

            public String getSeller() {
                return seller;
            }

            public void setSeller(String seller) {
                this.seller = seller;
            }

            public String getSeller_addr_tel() {
                return seller_addr_tel;
            }

            public void setSeller_addr_tel(String seller_addr_tel) {
                this.seller_addr_tel = seller_addr_tel;
            }

            public String getSeller_bank_account() {
                return seller_bank_account;
            }

            public void setSeller_bank_account(String seller_bank_account) {
                this.seller_bank_account = seller_bank_account;
            }

            public String getSeller_tax_id() {
                return seller_tax_id;
            }

            public void setSeller_tax_id(String seller_tax_id) {
                this.seller_tax_id = seller_tax_id;
            }

            public String getTax() {
                return tax;
            }

            public void setTax(String tax) {
                this.tax = tax;
            }

            public String getTotal() {
                return total;
            }

            public void setTotal(String total) {
                this.total = total;
            }

            /**
             * Returns the stored list itself, or null if it was never set.
             */
            public List<ItemsBean> getItems() {
                return items;
            }

            public void setItems(List<ItemsBean> items) {
                this.items = items;
            }

            /**
             * One line item with name, tax, tax_rate and total, all as text exactly as supplied;
             * no value is parsed or checked against the invoice totals.
             */
            public static class ItemsBean {

                public String name;
                public String tax;
                public String tax_rate;
                public String total;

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

                public String getTax_rate() {
                    return tax_rate;
                }

                /**
                 * Keeps the rate text unchanged; whether it reads as a fraction or a percentage is
                 * not fixed here.
                 */
                public void setTax_rate(String tax_rate) {
                    this.tax_rate = tax_rate;
                }

                public String getTotal() {
                    return total;
                }

                public void setTotal(String total) {
                    this.total = total;
                }
            }
        }

        /**
         * Lists typed with a wildcard: elements come out as Object and only null can be added
         * through these references, so element types must be known or tested by the reader.
         */
        public static class ExtraBean {
            public List<?> check_code_candidates;
            public List<?> check_code_last_six;
            public List<?> number_order_error;

            public List<?> getCheck_code_candidates() {
                return check_code_candidates;
            }

            /**
             * Takes any list; the three setters are independent, so setting one leaves the others
             * unchanged.
             */
            public void setCheck_code_candidates(List<?> check_code_candidates) {
                this.check_code_candidates = check_code_candidates;
            }

            public List<?> getCheck_code_last_six() {
                return check_code_last_six;
            }

            public void setCheck_code_last_six(List<?> check_code_last_six) {
                this.check_code_last_six = check_code_last_six;
            }

            public List<?> getNumber_order_error() {
                return number_order_error;
            }

            /**
             * Stores the reference directly, so passing null clears the field and
             * getNumber_order_error then returns null.
             */
            public void setNumber_order_error(List<?> number_order_error) {
                this.number_order_error = number_order_error;
            }
        }
    }
}
