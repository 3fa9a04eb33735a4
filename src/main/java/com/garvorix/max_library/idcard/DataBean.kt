/*
 * Serializable holder for identity-card text fields, each nullable and defaulting to an empty
 * string.
 */
package com.garvorix.max_library.idcard

import java.io.Serializable

class DataBean(
    var id_no: String? = "",
    var name: String? = "",
    var gender: String? = "",
    var birth: String? = "",
    var race: String? = "",
    var address: String? = "",
    var issued_by: String? = "",
    var valid_date: String? = ""
) : Serializable
