-- Stand-in for the school's MySQL database behind the PHP API (stubs/server).
-- Run first, then 01-seed.sql, on
--   jdbc:h2:mem:school;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1
-- (H2 2.x). One plain file: tables, keys and indexes only (no triggers, no views).
--
-- Conventions
-- * Text the app shows is NOT NULL DEFAULT '' (or '-'); only dates/times may be NULL, where NULL means
--   "not happened yet" (e.g. no scan-out): the server sends "-" / "" for them, never JSON null.
-- * Teachers (guru, incl. kepala sekolah and guru BK) are keyed by nip (18 digits) = users.username = users.profile_ref.
--   Students (siswa) are keyed by nisn (10 digits) = users.username = users.profile_ref = siswa.qr_code.
--   Parents: users.profile_ref = CAST(orang_tua.ortu_id AS VARCHAR).
-- * Day names are Indonesian: Senin, Selasa, Rabu, Kamis, Jumat, Sabtu (ISO day 1..6).
-- * A person's photo is users.foto (a file name under assets/user_photos/); siswa.foto is kept equal for students.
-- * Stored file names (foto, lampiran, nama_file, logo_file) are bare names; the server builds the URLs.

-- ------------------------------------------------------------------ accounts and people

CREATE TABLE roles (
    role_id       INT PRIMARY KEY,                 -- 1 admin, 2 kepala sekolah, 3 guru, 4 guru BK, 5 siswa, 6 orang tua
    nama_role     VARCHAR(50)  NOT NULL,
    profile_type  VARCHAR(20)  NOT NULL            -- admin, kepsek, guru, guru_bk, siswa, ortu
);

CREATE TABLE guru (
    nip                       VARCHAR(18)  PRIMARY KEY,
    nama_lengkap              VARCHAR(100) NOT NULL,
    nuptk                     VARCHAR(20)  NOT NULL DEFAULT '',
    jenis_kelamin             CHAR(1)      NOT NULL DEFAULT 'L',      -- L / P
    tempat_lahir              VARCHAR(50)  NOT NULL DEFAULT '',
    tanggal_lahir             DATE,
    agama                     VARCHAR(20)  NOT NULL DEFAULT '',
    alamat                    VARCHAR(255) NOT NULL DEFAULT '',
    nomor_telepon             VARCHAR(20)  NOT NULL DEFAULT '',
    email                     VARCHAR(100) NOT NULL DEFAULT '',
    pendidikan_terakhir       VARCHAR(50)  NOT NULL DEFAULT '',
    jurusan_perguruan_tinggi  VARCHAR(100) NOT NULL DEFAULT '',
    jabatan                   VARCHAR(50)  NOT NULL DEFAULT 'Guru Mata Pelajaran',  -- 'Kepala Sekolah', 'Guru BK', ...
    pangkat_golongan          VARCHAR(50)  NOT NULL DEFAULT '',
    tmt_pengangkatan          DATE,
    karpeg                    VARCHAR(20)  NOT NULL DEFAULT '',
    npwp                      VARCHAR(30)  NOT NULL DEFAULT '',
    status_akun               VARCHAR(20)  NOT NULL DEFAULT 'Aktif'   -- Aktif / Nonaktif (purnabakti)
);

CREATE TABLE kelas (
    kelas_id    INT AUTO_INCREMENT PRIMARY KEY,
    nama_kelas  VARCHAR(30) NOT NULL UNIQUE,       -- 'X IPA 1'
    tingkat     VARCHAR(5)  NOT NULL,              -- X / XI / XII
    jurusan     VARCHAR(20) NOT NULL DEFAULT '',
    wali_nip    VARCHAR(18) REFERENCES guru (nip), -- wali kelas (NULL = none)
    ruang       VARCHAR(30) NOT NULL DEFAULT ''
);

CREATE TABLE siswa (
    nisn           VARCHAR(10)  PRIMARY KEY,
    nis            VARCHAR(10)  NOT NULL DEFAULT '',
    nama_lengkap   VARCHAR(100) NOT NULL,
    jenis_kelamin  CHAR(1)      NOT NULL DEFAULT 'L',           -- L / P
    tempat_lahir   VARCHAR(50)  NOT NULL DEFAULT '',
    tanggal_lahir  DATE,
    agama          VARCHAR(20)  NOT NULL DEFAULT '',
    alamat         VARCHAR(255) NOT NULL DEFAULT '',
    nomor_telepon  VARCHAR(20)  NOT NULL DEFAULT '',
    email          VARCHAR(100) NOT NULL DEFAULT '',
    kelas_id       INT REFERENCES kelas (kelas_id),
    nama_ayah      VARCHAR(100) NOT NULL DEFAULT '',
    nama_ibu       VARCHAR(100) NOT NULL DEFAULT '',
    foto           VARCHAR(255) NOT NULL DEFAULT 'user_default_photo.png',
    qr_code        VARCHAR(50)  NOT NULL,                       -- text of the student's QR card = nisn
    status_akun    VARCHAR(20)  NOT NULL DEFAULT 'Aktif'        -- Aktif / Nonaktif
);
CREATE INDEX idx_siswa_kelas ON siswa (kelas_id);

CREATE TABLE orang_tua (
    ortu_id        INT AUTO_INCREMENT PRIMARY KEY,
    nama_lengkap   VARCHAR(100) NOT NULL,
    jenis_kelamin  CHAR(1)      NOT NULL DEFAULT 'L',
    pekerjaan      VARCHAR(50)  NOT NULL DEFAULT '',
    nomor_telepon  VARCHAR(20)  NOT NULL DEFAULT '',
    email          VARCHAR(100) NOT NULL DEFAULT '',
    alamat         VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE ortu_siswa (
    ortu_id   INT         NOT NULL REFERENCES orang_tua (ortu_id) ON DELETE CASCADE,
    nisn      VARCHAR(10) NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    hubungan  VARCHAR(20) NOT NULL DEFAULT 'Ayah',               -- Ayah / Ibu / Wali
    PRIMARY KEY (ortu_id, nisn)
);

CREATE TABLE users (
    user_id       INT AUTO_INCREMENT PRIMARY KEY,
    username      VARCHAR(50)  NOT NULL UNIQUE,                  -- nip / nisn / 'ortu.<nama>' / 'admin'
    password      VARCHAR(100) NOT NULL,                         -- plain text (stand-in)
    role_id       INT          NOT NULL REFERENCES roles (role_id),
    profile_type  VARCHAR(20)  NOT NULL,                         -- as roles.profile_type
    profile_ref   VARCHAR(50)  NOT NULL DEFAULT '',              -- nip / nisn / ortu_id as text
    nama          VARCHAR(100) NOT NULL,                         -- shown name (login: nama_pengguna_asli)
    foto          VARCHAR(255) NOT NULL DEFAULT 'user_default_photo.png',
    status_akun   VARCHAR(20)  NOT NULL DEFAULT 'Aktif',
    last_login    TIMESTAMP,
    created_at    TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP
);
CREATE INDEX idx_users_ref ON users (profile_type, profile_ref);

-- ------------------------------------------------------------------ school calendar and timetable

CREATE TABLE tahun_ajaran (
    tahun_id         INT AUTO_INCREMENT PRIMARY KEY,
    tahun            VARCHAR(9)  NOT NULL,                       -- '2025/2026'
    semester         VARCHAR(10) NOT NULL,                       -- Ganjil / Genap
    tanggal_mulai    DATE        NOT NULL,
    tanggal_selesai  DATE        NOT NULL,
    is_aktif         INT         NOT NULL DEFAULT 0              -- exactly one row has 1
);

CREATE TABLE mapel (
    mapel_id    INT AUTO_INCREMENT PRIMARY KEY,
    kode_mapel  VARCHAR(10)  NOT NULL UNIQUE,
    nama_mapel  VARCHAR(100) NOT NULL,
    kelompok    VARCHAR(30)  NOT NULL DEFAULT '',
    kkm         INT          NOT NULL DEFAULT 75
);

-- Clock rules per school day (attendance windows). Times are local school time.
CREATE TABLE jam_sekolah (
    hari                   VARCHAR(10) PRIMARY KEY,             -- Senin..Sabtu
    urutan                 INT  NOT NULL,                       -- ISO day of week 1..6
    jam_masuk              TIME NOT NULL,                       -- first lesson starts
    batas_terlambat_siswa  TIME NOT NULL,                       -- student scan-in after this = Terlambat
    batas_terlambat_guru   TIME NOT NULL,                       -- teacher check-in after this = Terlambat
    batas_masuk_guru       TIME NOT NULL,                       -- teacher check-in closed after this (terlambat_masuk)
    jam_pulang             TIME NOT NULL                        -- going home opens (scan-out / absen pulang)
);

CREATE TABLE jadwal (
    jadwal_id    INT AUTO_INCREMENT PRIMARY KEY,
    tahun_id     INT         NOT NULL REFERENCES tahun_ajaran (tahun_id),
    hari         VARCHAR(10) NOT NULL,                          -- Senin..Sabtu
    jam_ke       VARCHAR(10) NOT NULL DEFAULT '',               -- lesson periods, '1-2' (jam_pelajaran)
    jam_mulai    TIME        NOT NULL,
    jam_selesai  TIME        NOT NULL,
    kelas_id     INT         NOT NULL REFERENCES kelas (kelas_id),
    mapel_id     INT         NOT NULL REFERENCES mapel (mapel_id),
    nip          VARCHAR(18) NOT NULL REFERENCES guru (nip),
    ruang        VARCHAR(30) NOT NULL DEFAULT ''
);
CREATE INDEX idx_jadwal_guru ON jadwal (nip, hari);
CREATE INDEX idx_jadwal_kelas ON jadwal (kelas_id, hari);

-- Duty (piket) roster: which teachers are on duty on which weekday.
CREATE TABLE jadwal_piket (
    piket_id  INT AUTO_INCREMENT PRIMARY KEY,
    hari      VARCHAR(10) NOT NULL,
    nip       VARCHAR(18) NOT NULL REFERENCES guru (nip),
    UNIQUE (hari, nip)
);

-- Teaching journal: one per lesson (jadwal) and date.
CREATE TABLE jurnal (
    jurnal_id    INT AUTO_INCREMENT PRIMARY KEY,
    jadwal_id    INT           NOT NULL REFERENCES jadwal (jadwal_id) ON DELETE CASCADE,
    tanggal      DATE          NOT NULL,
    nip          VARCHAR(18)   NOT NULL REFERENCES guru (nip),
    status_guru  VARCHAR(20)   NOT NULL DEFAULT 'Hadir',       -- Hadir / Terlambat / Izin / Sakit / Alfa / Terlewat
    materi_ajar  VARCHAR(1000) NOT NULL DEFAULT '',
    foto         VARCHAR(255)  NOT NULL DEFAULT '',            -- proof photo file ('' = none)
    jam_input    TIME          NOT NULL,
    created_at   TIMESTAMP     NOT NULL DEFAULT LOCALTIMESTAMP,
    UNIQUE (jadwal_id, tanggal)
);
CREATE INDEX idx_jurnal_guru ON jurnal (nip, tanggal);

-- ------------------------------------------------------------------ attendance

-- Student daily attendance (QR scan at the gate, or manual by piket): one row per student and date.
-- No row on a past school day = not recorded (treat as Alpa in reports; "Belum Absen" for today).
CREATE TABLE absensi_siswa (
    absen_id       INT AUTO_INCREMENT PRIMARY KEY,
    nisn           VARCHAR(10)  NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    tanggal        DATE         NOT NULL,
    jam_masuk      TIME,                                        -- NULL = no scan-in
    jam_pulang     TIME,                                        -- NULL = no scan-out (yet)
    status         CHAR(1)      NOT NULL DEFAULT 'H',           -- H hadir / S sakit / I izin / A alpa
    status_masuk   VARCHAR(20)  NOT NULL DEFAULT '-',           -- Tepat Waktu / Terlambat / -
    status_pulang  VARCHAR(20)  NOT NULL DEFAULT '-',           -- Tepat Waktu / Pulang Cepat / Bolos / -
    tipe_absensi   VARCHAR(10)  NOT NULL DEFAULT 'OTOMATIS',    -- OTOMATIS (QR) / MANUAL (sakit, izin by piket)
    keterangan     VARCHAR(255) NOT NULL DEFAULT '',
    nip_masuk      VARCHAR(18)  NOT NULL DEFAULT '',            -- piket teacher who scanned in / recorded
    nip_pulang     VARCHAR(18)  NOT NULL DEFAULT '',
    UNIQUE (nisn, tanggal)
);
CREATE INDEX idx_absensi_siswa_tgl ON absensi_siswa (tanggal);

-- Student attendance per lesson (AbsensiKelas): words Hadir / Sakit / Izin / Alpa / Bolos (code = first letter).
CREATE TABLE absensi_mapel (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    jadwal_id   INT          NOT NULL REFERENCES jadwal (jadwal_id) ON DELETE CASCADE,
    tanggal     DATE         NOT NULL,
    nisn        VARCHAR(10)  NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    status      VARCHAR(10)  NOT NULL,
    is_locked   INT          NOT NULL DEFAULT 0,                -- 1 = set from piket data, teacher can't change
    keterangan  VARCHAR(255) NOT NULL DEFAULT '',
    nip         VARCHAR(18)  NOT NULL DEFAULT '',
    created_at  TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP,
    UNIQUE (jadwal_id, tanggal, nisn)
);
CREATE INDEX idx_absensi_mapel_siswa ON absensi_mapel (nisn, tanggal);

-- Teacher (and kepala sekolah) own attendance: one row per teacher and date.
-- No row on a past school day = Alfa, unless izin_guru covers the date.
CREATE TABLE absen_guru (
    id                INT AUTO_INCREMENT PRIMARY KEY,
    nip               VARCHAR(18)  NOT NULL REFERENCES guru (nip),
    tanggal           DATE         NOT NULL,
    jam_masuk         TIME,
    jam_pulang        TIME,                                     -- NULL = not checked out (yet)
    koordinat_masuk   VARCHAR(50)  NOT NULL DEFAULT '',         -- 'lat,lon'
    koordinat_pulang  VARCHAR(50)  NOT NULL DEFAULT '',
    foto_masuk        VARCHAR(255) NOT NULL DEFAULT '',         -- selfie file ('' = none)
    foto_pulang       VARCHAR(255) NOT NULL DEFAULT '',
    status            VARCHAR(20)  NOT NULL DEFAULT 'Hadir',    -- Hadir / Terlambat / Izin / Sakit / Cuti / Alfa
    keterangan        VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE (nip, tanggal)
);
CREATE INDEX idx_absen_guru_tgl ON absen_guru (tanggal);

-- Leave entered by the kepala sekolah for a teacher (InputIzinGuru).
CREATE TABLE izin_guru (
    izin_id          INT AUTO_INCREMENT PRIMARY KEY,
    nip              VARCHAR(18)  NOT NULL REFERENCES guru (nip),
    jenis            VARCHAR(10)  NOT NULL,                     -- Izin / Sakit / Cuti
    tanggal_mulai    DATE         NOT NULL,
    tanggal_selesai  DATE         NOT NULL,
    keterangan       VARCHAR(255) NOT NULL DEFAULT '',
    dicatat_oleh     VARCHAR(18)  NOT NULL DEFAULT '',          -- nip of the kepala sekolah
    created_at       TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP
);
CREATE INDEX idx_izin_guru ON izin_guru (nip, tanggal_mulai, tanggal_selesai);

-- Early going home (IzinPulangCepat, by piket).
CREATE TABLE izin_pulang_cepat (
    izin_id     INT AUTO_INCREMENT PRIMARY KEY,
    nisn        VARCHAR(10)  NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    tanggal     DATE         NOT NULL,
    jam         TIME         NOT NULL,
    keterangan  VARCHAR(255) NOT NULL DEFAULT '',
    foto_bukti  VARCHAR(255) NOT NULL DEFAULT '',               -- proof photo file
    nip         VARCHAR(18)  NOT NULL DEFAULT '',               -- piket teacher
    created_at  TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP
);

-- Leave-the-school-and-come-back permits (IzinKeluarSiswa / MonitoringIzin).
CREATE TABLE izin_keluar (
    izin_id      INT AUTO_INCREMENT PRIMARY KEY,
    nisn         VARCHAR(10)  NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    tanggal      DATE         NOT NULL,
    jam_keluar   TIME         NOT NULL,
    jam_kembali  TIME         NOT NULL DEFAULT TIME '00:00:00', -- '00:00:00' = not back yet (the app shows "-")
    durasi       INT          NOT NULL DEFAULT 0,               -- minutes asked for
    alasan       VARCHAR(255) NOT NULL DEFAULT '',
    status       VARCHAR(20)  NOT NULL DEFAULT 'Di Luar',       -- Di Luar / Kembali
    nip          VARCHAR(18)  NOT NULL DEFAULT '',
    created_at   TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP
);
CREATE INDEX idx_izin_keluar_tgl ON izin_keluar (tanggal);

-- Daily exceptions entered by piket (InputPengecualianSiswa): student is Sakit / Izin / Dispensasi that day.
CREATE TABLE pengecualian_siswa (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    nisn        VARCHAR(10)  NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    tanggal     DATE         NOT NULL,
    jenis       VARCHAR(20)  NOT NULL,                          -- Sakit / Izin / Dispensasi
    keterangan  VARCHAR(255) NOT NULL DEFAULT '',
    nip         VARCHAR(18)  NOT NULL DEFAULT '',
    created_at  TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP,
    UNIQUE (nisn, tanggal)
);

-- ------------------------------------------------------------------ grades

-- One assessment (a grade title, jenis_nilai) for a subject, class and school year.
CREATE TABLE penilaian (
    penilaian_id       INT AUTO_INCREMENT PRIMARY KEY,
    tahun_id           INT          NOT NULL REFERENCES tahun_ajaran (tahun_id),
    mapel_id           INT          NOT NULL REFERENCES mapel (mapel_id),
    kelas_id           INT          NOT NULL REFERENCES kelas (kelas_id),
    nip                VARCHAR(18)  NOT NULL REFERENCES guru (nip),
    jenis_nilai        VARCHAR(100) NOT NULL,                   -- title, e.g. 'Ulangan Harian 1'
    keterangan_global  VARCHAR(255) NOT NULL DEFAULT '',
    kkm                INT          NOT NULL DEFAULT 75,
    tanggal            DATE,
    created_at         TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP,
    UNIQUE (tahun_id, mapel_id, kelas_id, jenis_nilai)
);

CREATE TABLE nilai_siswa (
    nilai_id      INT AUTO_INCREMENT PRIMARY KEY,
    penilaian_id  INT          NOT NULL REFERENCES penilaian (penilaian_id) ON DELETE CASCADE,
    nisn          VARCHAR(10)  NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    nilai         DECIMAL(5,2),                                 -- NULL = not filled (send "")
    UNIQUE (penilaian_id, nisn)
);

-- ------------------------------------------------------------------ discipline

CREATE TABLE master_pelanggaran (
    jenis_id          INT AUTO_INCREMENT PRIMARY KEY,
    nama_pelanggaran  VARCHAR(150) NOT NULL,
    kategori          VARCHAR(20)  NOT NULL,                    -- Ringan / Sedang / Berat (the app also knows 'Luar Biasa')
    poin              INT          NOT NULL DEFAULT 0
);

CREATE TABLE pelanggaran_siswa (
    pelanggaran_id  INT AUTO_INCREMENT PRIMARY KEY,
    nisn            VARCHAR(10)  NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    jenis_id        INT          NOT NULL REFERENCES master_pelanggaran (jenis_id),
    tahun_id        INT          NOT NULL REFERENCES tahun_ajaran (tahun_id),
    tanggal         DATE         NOT NULL,                      -- tanggal_kejadian
    jam             TIME         NOT NULL,                      -- jam_catat
    keterangan      VARCHAR(500) NOT NULL DEFAULT '',
    nip_pencatat    VARCHAR(18)  NOT NULL DEFAULT '',           -- reporting teacher (dicatat_oleh)
    created_at      TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP
);
CREATE INDEX idx_pelanggaran_siswa ON pelanggaran_siswa (nisn, tanggal);
CREATE INDEX idx_pelanggaran_tgl ON pelanggaran_siswa (tanggal);

CREATE TABLE master_tindakan (
    tindak_id      INT AUTO_INCREMENT PRIMARY KEY,
    kategori       VARCHAR(50)  NOT NULL,                       -- Pembinaan / Konseling / Pemanggilan / Sanksi
    nama_tindakan  VARCHAR(150) NOT NULL                        -- bentuk_tindakan
);

CREATE TABLE tindak_lanjut (
    tindak_lanjut_id  INT AUTO_INCREMENT PRIMARY KEY,
    nisn              VARCHAR(10)   NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    tindak_id         INT           NOT NULL REFERENCES master_tindakan (tindak_id),
    tahun_id          INT           NOT NULL REFERENCES tahun_ajaran (tahun_id),
    pelanggaran_id    INT REFERENCES pelanggaran_siswa (pelanggaran_id) ON DELETE SET NULL,  -- optional link
    tanggal           DATE          NOT NULL,                   -- tanggal_tindakan
    hasil_konseling   VARCHAR(1000) NOT NULL DEFAULT '',
    nip_pencatat      VARCHAR(18)   NOT NULL DEFAULT '',
    created_at        TIMESTAMP     NOT NULL DEFAULT LOCALTIMESTAMP
);
CREATE INDEX idx_tindak_lanjut_siswa ON tindak_lanjut (nisn, tanggal);

-- School rules as shown to students: tipe PELANGGARAN or SANKSI, label = severity.
CREATE TABLE tata_tertib (
    id         INT AUTO_INCREMENT PRIMARY KEY,
    tipe       VARCHAR(20)  NOT NULL,                           -- PELANGGARAN / SANKSI (exact case)
    deskripsi  VARCHAR(500) NOT NULL,
    label      VARCHAR(30)  NOT NULL DEFAULT '',                -- Ringan / Sedang / Berat
    urutan     INT          NOT NULL DEFAULT 0
);

-- ------------------------------------------------------------------ information

CREATE TABLE pengumuman (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    judul       VARCHAR(200)  NOT NULL,
    isi         VARCHAR(4000) NOT NULL DEFAULT '',
    tanggal     DATE          NOT NULL,                         -- raw_tanggal
    lampiran    VARCHAR(255)  NOT NULL DEFAULT '',              -- attachment file name, '' = none
    target      VARCHAR(20)   NOT NULL DEFAULT 'Semua',
    penulis     VARCHAR(50)   NOT NULL DEFAULT '',              -- username of the author
    created_at  TIMESTAMP     NOT NULL DEFAULT LOCALTIMESTAMP
);

CREATE TABLE notifikasi (
    notif_id  INT AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(50)  NOT NULL,                            -- recipient (users.username)
    judul     VARCHAR(200) NOT NULL,
    isi       VARCHAR(1000) NOT NULL DEFAULT '',
    tipe      VARCHAR(30)  NOT NULL DEFAULT 'info',             -- info / pelanggaran / pengumuman / absensi
    waktu     TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP,
    is_read   INT          NOT NULL DEFAULT 0
);
CREATE INDEX idx_notifikasi_user ON notifikasi (username, is_read);

CREATE TABLE arsip (
    arsip_id        INT AUTO_INCREMENT PRIMARY KEY,
    judul           VARCHAR(200) NOT NULL,
    kategori        VARCHAR(50)  NOT NULL DEFAULT '',
    arsip_semester  VARCHAR(30)  NOT NULL,                      -- 'Ganjil 2024/2025' (list and download key)
    tahun_id        INT REFERENCES tahun_ajaran (tahun_id),
    nama_file       VARCHAR(255) NOT NULL DEFAULT '',
    tgl_arsip       DATE         NOT NULL,
    keterangan      VARCHAR(500) NOT NULL DEFAULT '',
    diunggah_oleh   VARCHAR(50)  NOT NULL DEFAULT ''            -- username
);

CREATE TABLE log_aktivitas (
    log_id     INT AUTO_INCREMENT PRIMARY KEY,
    waktu      TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP,
    username   VARCHAR(50)  NOT NULL DEFAULT '',
    nama_user  VARCHAR(100) NOT NULL DEFAULT '',                -- 'user' in the dashboard JSON
    role_id    INT          NOT NULL DEFAULT 0,
    aktivitas  VARCHAR(50)  NOT NULL DEFAULT '',                -- short kind: Login, Jurnal, Pelanggaran, ...
    deskripsi  VARCHAR(500) NOT NULL DEFAULT ''
);
CREATE INDEX idx_log_waktu ON log_aktivitas (waktu);

-- ------------------------------------------------------------------ extracurriculars

CREATE TABLE ekskul (
    ekskul_id       INT AUTO_INCREMENT PRIMARY KEY,
    nama_ekskul     VARCHAR(100) NOT NULL,
    deskripsi       VARCHAR(500) NOT NULL DEFAULT '',
    metode_absensi  VARCHAR(10)  NOT NULL DEFAULT 'MANUAL',     -- SCAN / MANUAL
    jadwal_latihan  VARCHAR(100) NOT NULL DEFAULT '',
    lokasi          VARCHAR(100) NOT NULL DEFAULT '',
    status          VARCHAR(20)  NOT NULL DEFAULT 'Aktif'
);

-- Coaches: a teacher with a role (Pembina / Pelatih) for the whole ekskul (nama_kelompok '') or one group.
CREATE TABLE ekskul_pembina (
    id             INT AUTO_INCREMENT PRIMARY KEY,
    ekskul_id      INT         NOT NULL REFERENCES ekskul (ekskul_id) ON DELETE CASCADE,
    nip            VARCHAR(18) NOT NULL REFERENCES guru (nip),
    peran          VARCHAR(30) NOT NULL DEFAULT 'Pembina',
    nama_kelompok  VARCHAR(50) NOT NULL DEFAULT '',
    UNIQUE (ekskul_id, nip, nama_kelompok)
);

CREATE TABLE ekskul_anggota (
    id              INT AUTO_INCREMENT PRIMARY KEY,
    ekskul_id       INT         NOT NULL REFERENCES ekskul (ekskul_id) ON DELETE CASCADE,
    nisn            VARCHAR(10) NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    nama_kelompok   VARCHAR(50) NOT NULL DEFAULT '',
    status          VARCHAR(20) NOT NULL DEFAULT 'Aktif',
    tanggal_daftar  DATE,
    UNIQUE (ekskul_id, nisn)
);

-- A session (kegiatan). status 'Aktif' = open for attendance (api_check_kegiatan_aktif), 'Selesai' = past.
CREATE TABLE ekskul_kegiatan (
    kegiatan_id     INT AUTO_INCREMENT PRIMARY KEY,
    ekskul_id       INT          NOT NULL REFERENCES ekskul (ekskul_id) ON DELETE CASCADE,
    nama_kelompok   VARCHAR(50)  NOT NULL DEFAULT '',           -- '' = all groups
    tanggal         DATE         NOT NULL,
    jam_mulai       TIME         NOT NULL,
    jam_selesai     TIME         NOT NULL,
    materi          VARCHAR(255) NOT NULL DEFAULT '',
    lokasi          VARCHAR(100) NOT NULL DEFAULT '',
    metode_absensi  VARCHAR(10)  NOT NULL DEFAULT 'MANUAL',     -- SCAN / MANUAL
    nip             VARCHAR(18)  NOT NULL DEFAULT '',           -- teacher who opened it
    status          VARCHAR(20)  NOT NULL DEFAULT 'Aktif',      -- Aktif / Selesai
    created_at      TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP
);
CREATE INDEX idx_kegiatan_ekskul ON ekskul_kegiatan (ekskul_id, tanggal);

CREATE TABLE ekskul_absensi (
    id                INT AUTO_INCREMENT PRIMARY KEY,
    kegiatan_id       INT         NOT NULL REFERENCES ekskul_kegiatan (kegiatan_id) ON DELETE CASCADE,
    nisn              VARCHAR(10) NOT NULL REFERENCES siswa (nisn) ON DELETE CASCADE,
    status_kehadiran  VARCHAR(10) NOT NULL,                     -- Hadir / Sakit / Izin / Alpa
    waktu_absen       TIMESTAMP   NOT NULL DEFAULT LOCALTIMESTAMP,
    nip               VARCHAR(18) NOT NULL DEFAULT '',
    UNIQUE (kegiatan_id, nisn)
);

-- ------------------------------------------------------------------ school settings

CREATE TABLE profil_sekolah (
    id                  INT PRIMARY KEY,                        -- single row, id 1
    nama_sekolah        VARCHAR(100)  NOT NULL,
    npsn                VARCHAR(20)   NOT NULL DEFAULT '',
    alamat              VARCHAR(255)  NOT NULL DEFAULT '',
    telepon             VARCHAR(30)   NOT NULL DEFAULT '',
    email               VARCHAR(100)  NOT NULL DEFAULT '',
    website             VARCHAR(100)  NOT NULL DEFAULT '',
    logo_file           VARCHAR(255)  NOT NULL DEFAULT '',      -- under assets/images/profil_sekolah/
    latitude            DECIMAL(10,7) NOT NULL,                 -- school point
    longitude           DECIMAL(10,7) NOT NULL,
    radius_meter        INT           NOT NULL DEFAULT 80,
    kepala_sekolah_nip  VARCHAR(18)   REFERENCES guru (nip)
);

CREATE TABLE app_version (
    id             INT AUTO_INCREMENT PRIMARY KEY,
    version_code   INT          NOT NULL,                       -- served: the row with the highest version_code
    version_name   VARCHAR(20)  NOT NULL,
    download_url   VARCHAR(255) NOT NULL DEFAULT '',
    message        VARCHAR(500) NOT NULL DEFAULT '',
    force_update   INT          NOT NULL DEFAULT 0,             -- version.json: force_update (0/1 -> false/true)
    created_at     TIMESTAMP    NOT NULL DEFAULT LOCALTIMESTAMP
);
