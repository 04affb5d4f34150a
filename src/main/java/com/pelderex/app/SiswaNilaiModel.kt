/*
 * A student row with a fixed NISN and name, and a nilai text that can be changed in place.
 */
package com.pelderex.app

data class SiswaNilaiModel(
    val nisn: String,
    val namaLengkap: String,
    var nilai: String
)
