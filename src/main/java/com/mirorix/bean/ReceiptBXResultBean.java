/*
 * Holds the outcome of a receipt check as a status code, error text, image path, invoice status,
 * upload id, a check-state string and a list of recognition results. Each ResultBean pairs a
 * DetailsBean of invoice fields, with its ItemsBean lines, with an ExtraBean of auxiliary lists,
 * plus orientation, type and region. Every type here is a plain holder: public fields mirrored by
 * getters and setters that read or assign without checks. Field access and accessors therefore
 * always see the same values.
 */
package com.mirorix.bean;

import java.util.List;

/**
 * 检查报销单请求结果
 */

public class ReceiptBXResultBean {

    /**
     * Starts at 200 rather than 0, so a freshly built instance reports 200 from getCode until
     * setCode or a direct write replaces it.
     */
    public int code = 200;
    /**
     * Backs two accessor pairs: getErrorMrsage/setErrorMrsage and getErrorMesager/setErrorMesager
     * both read and write this one field, so a value set through either pair is returned by both
     * getters.
     */
    public String errorMesager;
    public String imgPath;
    public String inv_status;
    public List<ResultBean> result;
    public String upLoadId;
    /**
     * A free-form String with no fixed set of values in this class; null until set.
     */
    public String chaeck_receipt_state;//验证结果
    public String getChaeck_receipt_state() {
        return chaeck_receipt_state;
    }

    public void setChaeck_receipt_state(String chaeck_receipt_state) {
        this.chaeck_receipt_state = chaeck_receipt_state;
    }
    public int getCode() {
        return code;
    }

    /**
     * Returns the same field as getErrorMesager below; the two differ only in name.
     */
    public String getErrorMrsage() {
        return errorMesager;
    }

    public String getErrorMesager() {
        return errorMesager;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getInv_status() {
        return inv_status;
    }

    /**
     * Returns the stored reference itself, so modifying the returned list changes this bean's
     * results.
     */
    public List<ResultBean> getResult() {
        return result;
    }

    public String getUpLoadId() {
        return upLoadId;
    }

    /**
     * Overwrites the default of 200; any int, 0 included, is stored as is.
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Writes the same field as setErrorMesager, so the later of two calls through either name
     * wins; for example setErrorMesager("a") then setErrorMrsage("b") leaves both getters
     * returning "b".
     */
    public void setErrorMrsage(String errorMesager) {
        this.errorMesager = errorMesager;
    }

    public void setErrorMesager(String errorMesager) {
        this.errorMesager = errorMesager;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setInv_status(String inv_status) {
        this.inv_status = inv_status;
    }

    /**
     * Stores the given list reference without copying; passing null leaves getResult returning
     * null, and callers iterating the result need to allow for that.
     */
    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    public void setUpLoadId(String upLoadId) {
        this.upLoadId = upLoadId;
    }

    /**
     * One recognition result; its nested DetailsBean, ItemsBean and ExtraBean mirror the
     * same-named classes inside ReceiptBean.ResultBean field for field, but they are separate
     * types, so values cannot be assigned across the two without copying each field.
     */
    public static class ResultBean {

        public DetailsBean details;
        public ExtraBean extra;
        /**
         * An int that reads 0 until set; this class gives it no range or meaning beyond storing
         * it.
         */
        public int orientation;
        public String type;
        /**
         * A list of integers with no length check here; its size and element order are whatever
         * the setter or direct write supplies, so an index into it must be checked against its
         * size.
         */
        public List<Integer> region;

        public DetailsBean getDetails() {
            return details;
        }

        public ExtraBean getExtra() {
            return extra;
        }

        public int getOrientation() {
            return orientation;
        }

        public List<Integer> getRegion() {
            return region;
        }

        public String getType() {
            return type;
        }

        public void setDetails(DetailsBean details) {
            this.details = details;
        }

        public void setExtra(ExtraBean extra) {
            this.extra = extra;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public void setRegion(List<Integer> region) {
            this.region = region;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Every invoice field is a String, including amounts such as pretax_amount, tax and total,
         * so numeric comparison or arithmetic requires parsing by the caller, and an empty or
         * non-numeric value must be handled there.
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
             * Stored separately from code; nothing here compares the two, so any agreement check
             * is left to the caller.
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
             * Line items of the invoice; null until set, and the setter keeps the caller's list
             * rather than a copy.
             */
            public List<ItemsBean> items;
            /**
             * Held as an opaque String; this class neither decodes nor validates it.
             */
            public String ciphertext;
            public String getBuyer() {
                return buyer;
            }

            public String getBuyer_addr_tel() {
                return buyer_addr_tel;
            }

            public String getBuyer_bank_account() {
                return buyer_bank_account;
            }

            public String getBuyer_tax_id() {
                return buyer_tax_id;
            }

            public String getCheck_code() {
                return check_code;
            }

            public String getCity() {
                return city;
            }

            public String getCode() {
                return code;
            }

            public String getCode_confirm() {
                return code_confirm;
            }

            public String getCompany_seal() {
                return company_seal;
            }

            public String getDate() {
                return date;
            }

            public String getForm_name() {
                return form_name;
            }

            public String getForm_type() {
                return form_type;
            }

            public String getIssuer() {
                return issuer;
            }

            public String getItem_names() {
                return item_names;
            }

            public String getKind() {
                return kind;
            }

            public String getNumber() {
                return number;
            }

            public String getNumber_confirm() {
                return number_confirm;
            }

            public String getPretax_amount() {
                return pretax_amount;
            }

            public String getProvince() {
                return province;
            }

            public String getReceiptor() {
                return receiptor;
            }

            public String getRemark() {
                return remark;
            }

            public String getReviewer() {
                return reviewer;
            }

            public String getSeller() {
                return seller;
            }

            public String getSeller_addr_tel() {
                return seller_addr_tel;
            }

            public String getSeller_bank_account() {
                return seller_bank_account;
            }

            public String getSeller_tax_id() {
                return seller_tax_id;
            }

            public String getTax() {
                return tax;
            }

            public String getTotal() {
                return total;
            }

            public List<ItemsBean> getItems() {
                return items;
            }

            public String getCiphertext() {
                return ciphertext;
            }

            public void setBuyer(String buyer) {
                this.buyer = buyer;
            }

            public void setBuyer_addr_tel(String buyer_addr_tel) {
                this.buyer_addr_tel = buyer_addr_tel;
            }

            public void setBuyer_bank_account(String buyer_bank_account) {
                this.buyer_bank_account = buyer_bank_account;
            }

            public void setBuyer_tax_id(String buyer_tax_id) {
                this.buyer_tax_id = buyer_tax_id;
            }

            public void setCheck_code(String check_code) {
                this.check_code = check_code;
            }

            public void setCiphertext(String ciphertext) {
                this.ciphertext = ciphertext;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public void setCode(String code) {
                this.code = code;
            }

            public void setCode_confirm(String code_confirm) {
                this.code_confirm = code_confirm;
            }

            public void setCompany_seal(String company_seal) {
                this.company_seal = company_seal;
            }

            public void setDate(String date) {
                this.date = date;
            }

            public void setForm_name(String form_name) {
                this.form_name = form_name;
            }

            public void setForm_type(String form_type) {
                this.form_type = form_type;
            }

            public void setIssuer(String issuer) {
                this.issuer = issuer;
            }

            public void setItem_names(String item_names) {
                this.item_names = item_names;
            }

            public void setKind(String kind) {
                this.kind = kind;
            }

            public void setNumber(String number) {
                this.number = number;
            }

            public void setNumber_confirm(String number_confirm) {
                this.number_confirm = number_confirm;
            }

            public void setPretax_amount(String pretax_amount) {
                this.pretax_amount = pretax_amount;
            }

            public void setProvince(String province) {
                this.province = province;
            }

            public void setReceiptor(String receiptor) {
                this.receiptor = receiptor;
            }

            public void setRemark(String remark) {
                this.remark = remark;
            }

            public void setReviewer(String reviewer) {
                this.reviewer = reviewer;
            }

            public void setSeller(String seller) {
                this.seller = seller;
            }

            public void setSeller_addr_tel(String seller_addr_tel) {
                this.seller_addr_tel = seller_addr_tel;
            }

            public void setSeller_bank_account(String seller_bank_account) {
                this.seller_bank_account = seller_bank_account;
            }

            public void setSeller_tax_id(String seller_tax_id) {
                this.seller_tax_id = seller_tax_id;
            }

            public void setTax(String tax) {
                this.tax = tax;
            }

            public void setTotal(String total) {
                this.total = total;
            }

            public void setItems(List<ItemsBean> items) {
                this.items = items;
            }
            /**
             * One invoice line with name, tax, tax_rate and total, all Strings; a rate is kept as
             * text exactly as supplied, so converting it to a number is the caller's job.
             */
            public static class ItemsBean {

                public String name;
                public String tax;
                public String tax_rate;
                public String total;

                public String getName() {
                    return name;
                }

                public String getTax() {
                    return tax;
                }

                public String getTax_rate() {
                    return tax_rate;
                }

                public String getTotal() {
                    return total;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public void setTax(String tax) {
                    this.tax = tax;
                }

                public void setTax_rate(String tax_rate) {
                    this.tax_rate = tax_rate;
                }

                public void setTotal(String total) {
                    this.total = total;
                }
            }
        }

        /**
         * Three wildcard-typed lists: through a List<?> reference, elements can be read only as
         * Object and nothing but null can be added, so callers must know or check the element type
         * before use.
         */
        public static class ExtraBean {
            public List<?> check_code_candidates;
            public List<?> check_code_last_six;
            public List<?> number_order_error;

            public List<?> getCheck_code_candidates() {
                return check_code_candidates;
            }

            public List<?> getCheck_code_last_six() {
                return check_code_last_six;
            }

            public List<?> getNumber_order_error() {
                return number_order_error;
            }

            /**
             * Accepts a list of any element type; no check ties it to the element type of the
             * other two lists.
             */
            public void setCheck_code_candidates(List<?> check_code_candidates) {
                this.check_code_candidates = check_code_candidates;
            }

            public void setCheck_code_last_six(List<?> check_code_last_six) {
                this.check_code_last_six = check_code_last_six;
            }

            public void setNumber_order_error(List<?> number_order_error) {
                this.number_order_error = number_order_error;
            }
        }
    }
}
