package com.garvorix.max_library.car_certificate

/**
 * The certificate's fields as the server names them (nothing here reads one), kept in full so the
 * listener's JSON carries them all; the presenter adds imgPath.
 */
class CarCertificateDataBean : LinkedHashMap<String, Any?>()
