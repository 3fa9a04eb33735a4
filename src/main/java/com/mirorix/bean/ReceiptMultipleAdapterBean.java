/*
 * Holds the result for one receipt image as plain mutable data: top-level values such as upLoadId,
 * code, repeatNumber and imgPath, plus a list of ResultBean entries. Each ResultBean carries an
 * orientation, a type string, a list of integers in region, and extra and details objects whose
 * types are the classes nested in ReceiptBean, so those objects can pass between the two beans
 * without conversion. Every field is public and also has a getter and setter that read or write it
 * with no checks, so direct field access and accessor calls see the same state. Nothing here is
 * computed; each value is whatever a caller or deserializer stored.
 */
package com.mirorix.bean;

import java.util.List;

/**
 * A new instance starts with null strings, a null result list and 0 for repeatNumber until values
 * are set, so code reading result must expect null as well as an empty list.
 */
public class ReceiptMultipleAdapterBean {

    public String upLoadId;
    public String code;
    /**
     * A primitive int, so an unset value reads as 0 and cannot be told apart from an explicit 0.
     */
    public int repeatNumber;
    /**
     * Kept as a String, not a boolean or enum, so any text can be stored and any test on it is a
     * string comparison that must first handle null.
     */
    public String chaeck_receipt_state;
    /**
     * Only stored text; this class never opens, resolves or checks the path.
     */
    public String imgPath;
    /**
     * setResult stores the given list reference itself, not a copy, so later changes to that list
     * by the caller show through getResult, and the reverse.
     */
    public List<ResultBean> result;

    public String getUpLoadId() {
        return upLoadId;
    }

    public void setUpLoadId(String upLoadId) {
        this.upLoadId = upLoadId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getRepeatNumber() {
        return repeatNumber;
    }

    /**
     * Any int is accepted, including negatives; no bound is enforced.
     */
    public void setRepeatNumber(int repeatNumber) {
        this.repeatNumber = repeatNumber;
    }

    public String getChaeck_receipt_state() {
        return chaeck_receipt_state;
    }

    public void setChaeck_receipt_state(String chaeck_receipt_state) {
        this.chaeck_receipt_state = chaeck_receipt_state;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * One entry of result; like the outer class it has no constructor arguments and no validation,
     * so every field starts as null or 0.
     */
    public static class ResultBean {

        /**
         * An int with default 0; the bean places no limit on its range.
         */
        public int orientation;
        /**
         * Typed as ReceiptBean.ResultBean.ExtraBean rather than the ExtraBean nested below, so
         * only instances of the ReceiptBean class can be assigned here.
         */
        public ReceiptBean.ResultBean.ExtraBean extra;
        public String type;
        /**
         * Likewise typed as ReceiptBean.ResultBean.DetailsBean, so getDetails returns that class
         * and its getters, not the DetailsBean declared in this file.
         */
        public ReceiptBean.ResultBean.DetailsBean details;
        /**
         * A list of boxed Integer, so elements may be null and unboxing a null element into an int
         * throws NullPointerException.
         */
        public List<Integer> region;

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public ReceiptBean.ResultBean.ExtraBean getExtra() {
            return extra;
        }

        public void setExtra(ReceiptBean.ResultBean.ExtraBean extra) {
            this.extra = extra;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ReceiptBean.ResultBean.DetailsBean getDetails() {
            return details;
        }

        public void setDetails(ReceiptBean.ResultBean.DetailsBean details) {
            this.details = details;
        }

        public List<Integer> getRegion() {
            return region;
        }

        public void setRegion(List<Integer> region) {
            this.region = region;
        }

        /**
         * Each list is declared List<?>, so elements come back as Object and need a cast, and the
         * wildcard lets nothing but null be added through these references; to change contents a
         * whole new list must be set.
         */
        public static class ExtraBean {
            public List<?> check_code_candidates;
            public List<?> number_order_error;
            public List<?> check_code_last_six;

            public List<?> getCheck_code_candidates() {
                return check_code_candidates;
            }

            /**
             * Accepts a list of any element type and keeps the caller's reference, so the list is
             * shared rather than copied.
             */
            public void setCheck_code_candidates(List<?> check_code_candidates) {
                this.check_code_candidates = check_code_candidates;
            }

            public List<?> getNumber_order_error() {
                return number_order_error;
            }

            public void setNumber_order_error(List<?> number_order_error) {
                this.number_order_error = number_order_error;
            }

            public List<?> getCheck_code_last_six() {
                return check_code_last_six;
            }

            public void setCheck_code_last_six(List<?> check_code_last_six) {
                this.check_code_last_six = check_code_last_six;
            }
        }

        /**
         * Nearly all values, including amounts such as pretax_amount, tax and total, are held as
         * Strings exactly as stored, so no parsing, rounding or format checking takes place;
         * callers that need numbers must parse them and handle null or malformed text themselves.
         */
        public static class DetailsBean {

            public String province;
            public String pretax_amount;
            public String company_seal;
            public String remark;
            public String tax;
            public String form_type;
            public String seller_addr_tel;
            public String buyer_bank_account;
            public String code_confirm;
            /**
             * Free text; its format is whatever was stored, so compare or sort it only after
             * parsing.
             */
            public String date;
            public String issuer;
            public String item_names;
            public String buyer_addr_tel;
            public String seller_bank_account;
            public String buyer_tax_id;
            public String ciphertext;
            public String number_confirm;
            public String receiptor;
            public String city;
            public String kind;
            public String code;
            public String buyer;
            public String number;
            public String reviewer;
            public String total;
            public String check_code;
            public String seller;
            public String seller_tax_id;
            /**
             * Elements are ReceiptBean.ResultBean.DetailsBean.ItemsBean, not the ItemsBean nested
             * in this class, and since generic lists of different element types are not assignable
             * to each other, a list of one cannot be set here without conversion.
             */
            public List<ReceiptBean.ResultBean.DetailsBean.ItemsBean> items;
            public String form_name;

            public String getForm_name() {
                return form_name;
            }

            public void setForm_name(String form_name) {
                this.form_name = form_name;
            }

            public String getProvince() {
                return province;
            }

            public void setProvince(String province) {
                this.province = province;
            }

            public String getPretax_amount() {
                return pretax_amount;
            }

            public void setPretax_amount(String pretax_amount) {
                this.pretax_amount = pretax_amount;
            }

            public String getCompany_seal() {
                return company_seal;
            }

            public void setCompany_seal(String company_seal) {
                this.company_seal = company_seal;
            }

            public String getRemark() {
                return remark;
            }

            public void setRemark(String remark) {
                this.remark = remark;
            }

            public String getTax() {
                return tax;
            }

            public void setTax(String tax) {
                this.tax = tax;
            }

            public String getForm_type() {
                return form_type;
            }

            public void setForm_type(String form_type) {
                this.form_type = form_type;
            }

            public String getSeller_addr_tel() {
                return seller_addr_tel;
            }

            public void setSeller_addr_tel(String seller_addr_tel) {
                this.seller_addr_tel = seller_addr_tel;
            }

            public String getBuyer_bank_account() {
                return buyer_bank_account;
            }

            public void setBuyer_bank_account(String buyer_bank_account) {
                this.buyer_bank_account = buyer_bank_account;
            }

            public String getCode_confirm() {
                return code_confirm;
            }

            public void setCode_confirm(String code_confirm) {
                this.code_confirm = code_confirm;
            }

            public String getDate() {
                return date;
            }

            public void setDate(String date) {
                this.date = date;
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

            public String getBuyer_addr_tel() {
                return buyer_addr_tel;
            }

            public void setBuyer_addr_tel(String buyer_addr_tel) {
                this.buyer_addr_tel = buyer_addr_tel;
            }

            public String getSeller_bank_account() {
                return seller_bank_account;
            }

            public void setSeller_bank_account(String seller_bank_account) {
                this.seller_bank_account = seller_bank_account;
            }

            public String getBuyer_tax_id() {
                return buyer_tax_id;
            }

            public void setBuyer_tax_id(String buyer_tax_id) {
                this.buyer_tax_id = buyer_tax_id;
            }

            public String getCiphertext() {
                return ciphertext;
            }

            public void setCiphertext(String ciphertext) {
                this.ciphertext = ciphertext;
            }

            public String getNumber_confirm() {
                return number_confirm;
            }

            public void setNumber_confirm(String number_confirm) {
                this.number_confirm = number_confirm;
            }

            public String getReceiptor() {
                return receiptor;
            }

            public void setReceiptor(String receiptor) {
                this.receiptor = receiptor;
            }

            public String getCity() {
                return city;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public String getKind() {
                return kind;
            }

            public void setKind(String kind) {
                this.kind = kind;
            }

            public String getCode() {
                return code;
            }

            public void setCode(String code) {
                this.code = code;
            }

            public String getBuyer() {
                return buyer;
            }

            public void setBuyer(String buyer) {
                this.buyer = buyer;
            }

            public String getNumber() {
                return number;
            }

            public void setNumber(String number) {
                this.number = number;
            }

            public String getReviewer() {
                return reviewer;
            }

            public void setReviewer(String reviewer) {
                this.reviewer = reviewer;
            }

            public String getTotal() {
                return total;
            }

            public void setTotal(String total) {
                this.total = total;
            }

            public String getCheck_code() {
                return check_code;
            }

            public void setCheck_code(String check_code) {
                this.check_code = check_code;
            }

            public String getSeller() {
                return seller;
            }

            public void setSeller(String seller) {
                this.seller = seller;
            }

            public String getSeller_tax_id() {
                return seller_tax_id;
            }

            public void setSeller_tax_id(String seller_tax_id) {
                this.seller_tax_id = seller_tax_id;
            }

            public List<ReceiptBean.ResultBean.DetailsBean.ItemsBean> getItems() {
                return items;
            }

            /**
             * Stores the reference as given; passing null leaves items null rather than empty.
             */
            public void setItems(List<ReceiptBean.ResultBean.DetailsBean.ItemsBean> items) {
                this.items = items;
            }

            /**
             * Keeps total, tax and tax_rate as text too; no method here computes one value from
             * another or checks that they agree.
             */
            public static class ItemsBean {

                public String total;
                public String tax;
                public String name;
                public String tax_rate;

                public String getTotal() {
                    return total;
                }

                public void setTotal(String total) {
                    this.total = total;
                }

                public String getTax() {
                    return tax;
                }

                public void setTax(String tax) {
                    this.tax = tax;
                }

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public String getTax_rate() {
                    return tax_rate;
                }

                public void setTax_rate(String tax_rate) {
                    this.tax_rate = tax_rate;
                }
            }
        }
    }
}
