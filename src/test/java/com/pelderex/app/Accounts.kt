/*
 * Usernames of the seeded accounts, one per role, for tests to pass to AppTest.login or loginTo;
 * all of them share AppTest.PASSWORD.
 */
package com.pelderex.app

/** Seeded accounts of stubs/server/sql/01-seed.sql (password123 for all). */
object Accounts {
    const val admin = "admin"
    const val kepsek = "196805121994031003"
    const val guruWali = "197803152005011002" // Budi, wali of X IPA 1
    const val guruMapel = "198507222010011004" // Ahmad, no class of his own
    const val guruBk = "198811302014022003"
    const val siswa = "0081234501" // Andi Pratama, X IPA 1
    const val ortu = "ortu.hendra" // Candra (X IPA 1) and Kartika (XII IPA 2)
}
