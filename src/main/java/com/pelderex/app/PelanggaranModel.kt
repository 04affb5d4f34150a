/*
 * Holds one student's identity and four counts, one per violation severity level.
 */
package com.pelderex.app

data class PelanggaranModel(
    val nisn: String,
    val namaLengkap: String,
    val ringan: Int,
    val sedang: Int,
    val berat: Int,
    val luarBiasa: Int
)
