/*
 * Immutable value holding one kegiatan entry as nine String fields plus four Int jum counts.
 */
package com.pelderex.app

/**
 * As a data class, equals, hashCode, toString and copy cover all thirteen constructor fields.
 */
data class KegiatanEkskulModel(
    val kegiatanId: String,
    val tanggal: String,
    val tanggalFmt: String,
    val jamMulai: String,
    val jamSelesai: String,
    val materi: String,
    val lokasi: String,
    val namaKelompok: String,
    val namaGuru: String,
    val jumHadir: Int,
    val jumSakit: Int,
    val jumIzin: Int,
    val jumAlpa: Int
)
