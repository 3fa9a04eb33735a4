/*
 * The reply parses into a list of results, each a type code plus one flat record of string fields,
 * with goods lines and flight legs as nested lists. Every class is Serializable, so the whole tree
 * can travel in an Intent or a Bundle. A key missing from a reply leaves its field null, so
 * readers must treat every detail as optional.
 */
package com.mirorix.bean.camear;

import java.io.Serializable;
import java.util.List;

/**
 * OCR result of one image: {"result":[{"type":…,"details":{…}}]}. Field names are the server's
 * keys; InvoiceRowBuilder reads and writes DetailsBean fields by name (getDeclaredField), so every
 * key is declared on DetailsBean itself (except "type", which is the ResultBean's).
 */
public class InvoiceContentBean implements Serializable {
    /**
     * One entry for each invoice found in the image; null when the reply has no result key.
     */
    public List<ResultBean> result;

    public static class ResultBean implements Serializable {
        /**
         * The type code picks which detail fields matter; "10506" marks an air itinerary, whose
         * legs fill flights.
         */
        public String type;
        public DetailsBean details;

        /**
         * getDeclaredField sees only fields declared on this class and not inherited ones, and it
         * throws NoSuchFieldException for an unknown name. Renaming a field here both breaks the
         * match with the server key and makes a lookup by the old name fail.
         */
        public static class DetailsBean implements Serializable {
            public String number;
            public String code;
            public String date;
            public String time;
            /**
             * Amounts such as total, pretax_amount and tax stay as the server's text, so nothing
             * here parses or rounds them.
             */
            public String total;
            public String pretax_amount;
            public String tax;
            public String check_code;
            public String buyer;
            public String buyer_id;
            public String buyer_tax_id;
            public String buyer_addr_tel;
            public String buyer_bank_account;
            public String seller;
            public String seller_id;
            public String seller_tax_id;
            public String seller_addr_tel;
            public String seller_bank_account;
            public String tax_authorities;
            public String tax_authorities_code;
            public String car_engine_code;
            public String car_model;
            public String car_code;
            public String certificate_number;
            public String company_name;
            public String company_tax_id;
            public String license_plate;
            public String registration_number;
            public String time_geton;
            public String time_getoff;
            public String mileage;
            public String serial_number;
            public String station_geton;
            public String station_getoff;
            public String train_number;
            public String seat;
            public String name;
            public String user_id;
            public String user_name;
            public String fare;
            public String fuel_surcharge;
            public String caac_development_fund;
            public String insurance;
            public String agentcode;
            public String issue_by;
            public String entrance;
            public String exit;
            public String item_names;
            public String remark;
            public String kind;
            public String city;
            public String province;
            public String code_confirm;
            public String number_confirm;
            public String company_seal;
            public String form_name;
            public String form_type;
            public String issuer;
            public String receiptor;
            public String reviewer;
            public String ciphertext;
            /**
             * One entry per goods line; null when the invoice has no items key.
             */
            public List<ItemsBean> items;
            /**
             * Filled only for itineraries; null for other invoice types unless the reply has the
             * key.
             */
            public List<Flight> flights;

            public static class ItemsBean implements Serializable {
                public String name;
                public String tax;
                public String tax_rate;
                /**
                 * tax_rate is kept as text, in whatever form the server sends it.
                 */
                public String total;
            }

            /** One leg of an air itinerary (type "10506"). */
            public static class Flight implements Serializable {
                public String from;
                public String to;
                public String flight_number;
                public String date;
                public String time;
                public String seat;
                public String class_name;
                public String carrier;
            }
        }
    }
}
