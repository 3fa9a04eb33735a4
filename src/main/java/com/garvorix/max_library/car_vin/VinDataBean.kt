/*
 * Holds a single code string, with Kotlin data-class equality and copying.
 */
package com.garvorix.max_library.car_vin

data class VinDataBean(val code: String)
