/*
 * One row of class recap data: identifiers, five integer counts and detail text.
 */
package com.pelderex.app

data class RekapKelasModel(
    val nisn: String,
    val nama: String,
    val h: Int,
    val s: Int,
    val i: Int,
    val a: Int,
    val b: Int,
    val detailPertemuan: String
)
