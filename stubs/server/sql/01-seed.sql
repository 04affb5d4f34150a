-- Seed data for the stand-in school database (stubs/server). Run after 00-schema.sql.
-- A small school: 1 admin, 1 kepala sekolah, 4 guru, 1 guru BK, 3 classes of 4 students, 2 parents.
-- Every password is 'password123' (see ACCOUNTS.md).
--
-- All dates are relative to @today, which is CURRENT_DATE unless the caller set it first on the same
-- connection (e.g. SET @today = DATE '2025-03-10'; to fix the clock for a run). History lies on past
-- school days only (Senin..Sabtu of the last 4 weeks); nothing is recorded for @today itself, so each
-- run starts from a clean day: no one has checked in, no journal or scan exists for today.

SET @today = COALESCE(@today, CURRENT_DATE);

-- ------------------------------------------------------------------ roles, school, version

INSERT INTO roles (role_id, nama_role, profile_type) VALUES
    (1, 'Administrator', 'admin'),
    (2, 'Kepala Sekolah', 'kepsek'),
    (3, 'Guru', 'guru'),
    (4, 'Guru BK', 'guru_bk'),
    (5, 'Siswa', 'siswa'),
    (6, 'Orang Tua', 'ortu');

-- ------------------------------------------------------------------ teachers

INSERT INTO guru (nip, nama_lengkap, nuptk, jenis_kelamin, tempat_lahir, tanggal_lahir, agama, alamat, nomor_telepon, email,
                  pendidikan_terakhir, jurusan_perguruan_tinggi, jabatan, pangkat_golongan, tmt_pengangkatan, karpeg, npwp, status_akun) VALUES
    ('196805121994031003', 'Drs. H. Suparman, M.Pd.', '3844746649200013', 'L', 'Bogor', DATE '1968-05-12', 'Islam',
     'Jl. Melati No. 12, Jakarta Timur', '081210000001', 'suparman@sman1pelderex.sch.id', 'S2', 'Manajemen Pendidikan',
     'Kepala Sekolah', 'Pembina Tk. I (IV/b)', DATE '1994-03-01', 'E123456', '12.345.678.9-001.000', 'Aktif'),
    ('197803152005011002', 'Budi Santoso, S.Pd.', '4647756658200012', 'L', 'Bandung', DATE '1978-03-15', 'Islam',
     'Jl. Kenanga No. 5, Jakarta Timur', '081210000002', 'budi.santoso@sman1pelderex.sch.id', 'S1', 'Pendidikan Matematika',
     'Guru Mata Pelajaran', 'Penata Tk. I (III/d)', DATE '2005-01-01', 'F234567', '23.456.789.0-002.000', 'Aktif'),
    ('198204102008012005', 'Siti Rahmawati, S.Pd.', '5742760662300022', 'P', 'Jakarta', DATE '1982-04-10', 'Islam',
     'Jl. Anggrek No. 8, Jakarta Timur', '081210000003', 'siti.rahmawati@sman1pelderex.sch.id', 'S1', 'Pendidikan Bahasa Indonesia',
     'Guru Mata Pelajaran', 'Penata (III/c)', DATE '2008-01-01', 'G345678', '34.567.890.1-003.000', 'Aktif'),
    ('198507222010011004', 'Ahmad Fauzi, S.Pd.', '6054763665200013', 'L', 'Bekasi', DATE '1985-07-22', 'Islam',
     'Jl. Mawar No. 21, Bekasi', '081210000004', 'ahmad.fauzi@sman1pelderex.sch.id', 'S1', 'Pendidikan Biologi',
     'Guru Mata Pelajaran', 'Penata Muda Tk. I (III/b)', DATE '2010-01-01', 'H456789', '45.678.901.2-004.000', 'Aktif'),
    ('199001052015032001', 'Dewi Lestari, S.Pd.', '1437768669300012', 'P', 'Depok', DATE '1990-01-05', 'Kristen',
     'Jl. Flamboyan No. 3, Depok', '081210000005', 'dewi.lestari@sman1pelderex.sch.id', 'S1', 'Pendidikan Sejarah',
     'Guru Mata Pelajaran', 'Penata Muda (III/a)', DATE '2015-03-01', 'I567890', '56.789.012.3-005.000', 'Aktif'),
    ('198811302014022003', 'Rina Kusumawati, S.Psi.', '2462766667300033', 'P', 'Tangerang', DATE '1988-11-30', 'Islam',
     'Jl. Cempaka No. 17, Jakarta Timur', '081210000006', 'rina.kusumawati@sman1pelderex.sch.id', 'S1', 'Psikologi',
     'Guru BK', 'Penata Muda Tk. I (III/b)', DATE '2014-02-01', 'J678901', '67.890.123.4-006.000', 'Aktif');

INSERT INTO profil_sekolah (id, nama_sekolah, npsn, alamat, telepon, email, website, logo_file, latitude, longitude, radius_meter, kepala_sekolah_nip) VALUES
    (1, 'SMA Negeri 1 Pelderex', '20100001', 'Jl. Pendidikan No. 1, Cipinang, Jakarta Timur, DKI Jakarta 13240',
     '(021) 4891234', 'info@sman1pelderex.sch.id', 'https://sekolah.example', 'logo_sekolah.png',
     -5.4955370, 122.8433360, 80, '196805121994031003');

INSERT INTO app_version (version_code, version_name, download_url, message, force_update) VALUES
    (1, '1.0', 'https://sekolah.example/download/pelderex-1.0.apk',
     'Pembaruan penting tersedia. Anda harus memperbarui aplikasi untuk dapat melanjutkannya.', 0);

-- ------------------------------------------------------------------ school years (labels follow @today)

-- tahun_id 4 is the active semester; 1..3 are the three before it (archived).
INSERT INTO tahun_ajaran (tahun_id, tahun, semester, tanggal_mulai, tanggal_selesai, is_aktif)
SELECT v.n,
       CONCAT((b.idx - 4 + v.n) / 2, '/', (b.idx - 4 + v.n) / 2 + 1),
       CASE MOD(b.idx - 4 + v.n, 2) WHEN 0 THEN 'Ganjil' ELSE 'Genap' END,
       DATEADD('DAY', -90 - 180 * (4 - v.n), @today),
       DATEADD('DAY',  89 - 180 * (4 - v.n), @today),
       CASE WHEN v.n = 4 THEN 1 ELSE 0 END
-- idx counts semesters: 2 * first year of the tahun ajaran, + 1 for Genap (Ganjil = Jul..Dec, Genap = Jan..Jun)
FROM (SELECT CASE WHEN MONTH(@today) >= 7 THEN 2 * YEAR(@today) ELSE 2 * (YEAR(@today) - 1) + 1 END AS idx) b
CROSS JOIN (VALUES (1), (2), (3), (4)) v(n);

-- ------------------------------------------------------------------ classes, subjects, clock rules

INSERT INTO kelas (kelas_id, nama_kelas, tingkat, jurusan, wali_nip, ruang) VALUES
    (1, 'X IPA 1',   'X',   'IPA', '197803152005011002', 'R. 101'),
    (2, 'XI IPS 1',  'XI',  'IPS', '198204102008012005', 'R. 201'),
    (3, 'XII IPA 2', 'XII', 'IPA', '199001052015032001', 'R. 302');

INSERT INTO mapel (mapel_id, kode_mapel, nama_mapel, kelompok, kkm) VALUES
    (1,  'MTK',  'Matematika', 'Umum', 75),
    (2,  'FIS',  'Fisika', 'Peminatan IPA', 75),
    (3,  'KIM',  'Kimia', 'Peminatan IPA', 75),
    (4,  'BIO',  'Biologi', 'Peminatan IPA', 75),
    (5,  'BIN',  'Bahasa Indonesia', 'Umum', 75),
    (6,  'BIG',  'Bahasa Inggris', 'Umum', 75),
    (7,  'SEJ',  'Sejarah Indonesia', 'Umum', 75),
    (8,  'EKO',  'Ekonomi', 'Peminatan IPS', 75),
    (9,  'GEO',  'Geografi', 'Peminatan IPS', 75),
    (10, 'PJOK', 'Pendidikan Jasmani, Olahraga dan Kesehatan', 'Umum', 75),
    (11, 'BK',   'Bimbingan Konseling', 'Layanan', 75);

INSERT INTO jam_sekolah (hari, urutan, jam_masuk, batas_terlambat_siswa, batas_terlambat_guru, batas_masuk_guru, jam_pulang) VALUES
    ('Senin',  1, TIME '07:30:00', TIME '07:15:00', TIME '07:30:00', TIME '08:00:00', TIME '13:15:00'),
    ('Selasa', 2, TIME '07:30:00', TIME '07:15:00', TIME '07:30:00', TIME '08:00:00', TIME '13:15:00'),
    ('Rabu',   3, TIME '07:30:00', TIME '07:15:00', TIME '07:30:00', TIME '08:00:00', TIME '13:15:00'),
    ('Kamis',  4, TIME '07:30:00', TIME '07:15:00', TIME '07:30:00', TIME '08:00:00', TIME '13:15:00'),
    ('Jumat',  5, TIME '07:30:00', TIME '07:15:00', TIME '07:30:00', TIME '08:00:00', TIME '10:30:00'),
    ('Sabtu',  6, TIME '07:30:00', TIME '07:15:00', TIME '07:30:00', TIME '08:00:00', TIME '12:30:00');

-- ------------------------------------------------------------------ students and parents

INSERT INTO siswa (nisn, nis, nama_lengkap, jenis_kelamin, tempat_lahir, tanggal_lahir, agama, alamat, nomor_telepon, email,
                   kelas_id, nama_ayah, nama_ibu, foto, qr_code, status_akun) VALUES
    ('0081234501', '2425001', 'Andi Pratama',        'L', 'Jakarta',   DATE '2009-02-14', 'Islam',   'Jl. Cipinang Baru No. 4, Jakarta Timur',  '085710000101', 'andi.pratama@siswa.example',   1, 'Slamet Pratama',    'Yuni Astuti',     'user_default_photo.png', '0081234501', 'Aktif'),
    ('0081234502', '2425002', 'Bunga Citra Lestari', 'P', 'Bekasi',    DATE '2009-06-03', 'Islam',   'Jl. Pisangan Lama No. 9, Jakarta Timur',  '085710000102', 'bunga.citra@siswa.example',    1, 'Agus Setiawan',     'Lestari Wulan',   'user_default_photo.png', '0081234502', 'Aktif'),
    ('0081234503', '2425003', 'Candra Wijaya',       'L', 'Jakarta',   DATE '2009-09-21', 'Buddha',  'Jl. Kayu Manis No. 2, Jakarta Timur',     '085710000103', 'candra.wijaya@siswa.example',  1, 'Hendra Wijaya',     'Lina Tanoto',     'user_default_photo.png', '0081234503', 'Aktif'),
    ('0081234504', '2425004', 'Dina Marlina',        'P', 'Bogor',     DATE '2009-11-30', 'Islam',   'Jl. Utan Kayu No. 15, Jakarta Timur',     '085710000104', 'dina.marlina@siswa.example',   1, 'Darto',             'Marni',           'user_default_photo.png', '0081234504', 'Aktif'),
    ('0071234501', '2324001', 'Eko Saputra',         'L', 'Jakarta',   DATE '2008-01-19', 'Islam',   'Jl. Rawamangun No. 7, Jakarta Timur',     '085710000201', 'eko.saputra@siswa.example',    2, 'Bambang Saputra',   'Sri Rejeki',      'user_default_photo.png', '0071234501', 'Aktif'),
    ('0071234502', '2324002', 'Fitri Handayani',     'P', 'Depok',     DATE '2008-04-08', 'Islam',   'Jl. Pemuda No. 33, Jakarta Timur',        '085710000202', 'fitri.handayani@siswa.example',2, 'Rudi Handoko',      'Sri Wahyuni',     'user_default_photo.png', '0071234502', 'Aktif'),
    ('0071234503', '2324003', 'Gilang Ramadhan',     'L', 'Tangerang', DATE '2008-07-27', 'Islam',   'Jl. Balai Pustaka No. 11, Jakarta Timur', '085710000203', 'gilang.r@siswa.example',       2, 'Ramlan',            'Nurhayati',       'user_default_photo.png', '0071234503', 'Aktif'),
    ('0071234504', '2324004', 'Hana Safitri',        'P', 'Jakarta',   DATE '2008-10-12', 'Islam',   'Jl. Pulomas No. 6, Jakarta Timur',        '085710000204', 'hana.safitri@siswa.example',   2, 'Safrudin',          'Aminah',          'user_default_photo.png', '0071234504', 'Aktif'),
    ('0061234501', '2223001', 'Indra Kurniawan',     'L', 'Bekasi',    DATE '2007-03-05', 'Islam',   'Jl. Jatinegara No. 20, Jakarta Timur',    '085710000301', 'indra.k@siswa.example',        3, 'Kurniawan',         'Eni Suryani',     'user_default_photo.png', '0061234501', 'Aktif'),
    ('0061234502', '2223002', 'Joko Susilo',         'L', 'Bogor',     DATE '2007-05-17', 'Islam',   'Jl. Bekasi Timur No. 8, Jakarta Timur',   '085710000302', 'joko.susilo@siswa.example',    3, 'Susilo',            'Wartini',         'user_default_photo.png', '0061234502', 'Aktif'),
    ('0061234503', '2223003', 'Kartika Wijaya',      'P', 'Jakarta',   DATE '2007-08-09', 'Buddha',  'Jl. Kayu Manis No. 2, Jakarta Timur',     '085710000303', 'kartika.wijaya@siswa.example', 3, 'Hendra Wijaya',     'Lina Tanoto',     'user_default_photo.png', '0061234503', 'Aktif'),
    ('0061234504', '2223004', 'Lina Marlina',        'P', 'Depok',     DATE '2007-12-24', 'Kristen', 'Jl. Matraman No. 14, Jakarta Timur',      '085710000304', 'lina.marlina@siswa.example',   3, 'Yohanes Marpaung',  'Marlina Sitorus', 'user_default_photo.png', '0061234504', 'Aktif');

INSERT INTO orang_tua (ortu_id, nama_lengkap, jenis_kelamin, pekerjaan, nomor_telepon, email, alamat) VALUES
    (1, 'Hendra Wijaya', 'L', 'Wiraswasta', '081310000001', 'hendra.wijaya@ortu.example', 'Jl. Kayu Manis No. 2, Jakarta Timur'),
    (2, 'Sri Wahyuni',   'P', 'Guru SD',    '081310000002', 'sri.wahyuni@ortu.example',   'Jl. Pemuda No. 33, Jakarta Timur');

INSERT INTO ortu_siswa (ortu_id, nisn, hubungan) VALUES
    (1, '0081234503', 'Ayah'),   -- Candra Wijaya, X IPA 1
    (1, '0061234503', 'Ayah'),   -- Kartika Wijaya, XII IPA 2
    (2, '0071234502', 'Ibu');    -- Fitri Handayani, XI IPS 1

-- ------------------------------------------------------------------ accounts (password123 for all)

INSERT INTO users (username, password, role_id, profile_type, profile_ref, nama, foto) VALUES
    ('admin', 'password123', 1, 'admin', 'admin', 'Administrator Sistem', 'user_default_photo.png');

INSERT INTO users (username, password, role_id, profile_type, profile_ref, nama, foto)
SELECT g.nip, 'password123',
       CASE g.jabatan WHEN 'Kepala Sekolah' THEN 2 WHEN 'Guru BK' THEN 4 ELSE 3 END,
       CASE g.jabatan WHEN 'Kepala Sekolah' THEN 'kepsek' WHEN 'Guru BK' THEN 'guru_bk' ELSE 'guru' END,
       g.nip, g.nama_lengkap, 'user_default_photo.png'
FROM guru g ORDER BY g.nip;

INSERT INTO users (username, password, role_id, profile_type, profile_ref, nama, foto)
SELECT s.nisn, 'password123', 5, 'siswa', s.nisn, s.nama_lengkap, s.foto FROM siswa s ORDER BY s.kelas_id, s.nisn;

INSERT INTO users (username, password, role_id, profile_type, profile_ref, nama, foto) VALUES
    ('ortu.hendra', 'password123', 6, 'ortu', '1', 'Hendra Wijaya', 'user_default_photo.png'),
    ('ortu.sri',    'password123', 6, 'ortu', '2', 'Sri Wahyuni',   'user_default_photo.png');

-- ------------------------------------------------------------------ timetable (active year, tahun_id 4)
-- Mon-Thu 3 lessons, Fri 2, Sat 3; every teacher (incl. guru BK) teaches on every weekday.
-- G1 Budi 197803152005011002 (MTK, FIS; wali X IPA 1)   G2 Siti 198204102008012005 (BIN, BIG; wali XI IPS 1)
-- G3 Ahmad 198507222010011004 (BIO, KIM, PJOK)           G4 Dewi 199001052015032001 (SEJ, EKO, GEO; wali XII IPA 2)
-- BK Rina 198811302014022003 (BK)

INSERT INTO jadwal (tahun_id, hari, jam_ke, jam_mulai, jam_selesai, kelas_id, mapel_id, nip, ruang) VALUES
    -- Senin
    (4, 'Senin',  '1-2', TIME '07:30:00', TIME '09:00:00', 1, 1,  '197803152005011002', 'R. 101'),
    (4, 'Senin',  '1-2', TIME '07:30:00', TIME '09:00:00', 2, 5,  '198204102008012005', 'R. 201'),
    (4, 'Senin',  '1-2', TIME '07:30:00', TIME '09:00:00', 3, 4,  '198507222010011004', 'Lab IPA'),
    (4, 'Senin',  '3-4', TIME '09:15:00', TIME '10:45:00', 1, 5,  '198204102008012005', 'R. 101'),
    (4, 'Senin',  '3-4', TIME '09:15:00', TIME '10:45:00', 2, 7,  '199001052015032001', 'R. 201'),
    (4, 'Senin',  '3-4', TIME '09:15:00', TIME '10:45:00', 3, 1,  '197803152005011002', 'R. 302'),
    (4, 'Senin',  '5-6', TIME '11:00:00', TIME '12:30:00', 1, 11, '198811302014022003', 'R. 101'),
    (4, 'Senin',  '5-6', TIME '11:00:00', TIME '12:30:00', 2, 8,  '199001052015032001', 'R. 201'),
    (4, 'Senin',  '5-6', TIME '11:00:00', TIME '12:30:00', 3, 6,  '198204102008012005', 'R. 302'),
    -- Selasa
    (4, 'Selasa', '1-2', TIME '07:30:00', TIME '09:00:00', 1, 2,  '197803152005011002', 'Lab IPA'),
    (4, 'Selasa', '1-2', TIME '07:30:00', TIME '09:00:00', 2, 8,  '199001052015032001', 'R. 201'),
    (4, 'Selasa', '1-2', TIME '07:30:00', TIME '09:00:00', 3, 3,  '198507222010011004', 'Lab IPA 2'),
    (4, 'Selasa', '3-4', TIME '09:15:00', TIME '10:45:00', 1, 3,  '198507222010011004', 'Lab IPA 2'),
    (4, 'Selasa', '3-4', TIME '09:15:00', TIME '10:45:00', 2, 6,  '198204102008012005', 'R. 201'),
    (4, 'Selasa', '3-4', TIME '09:15:00', TIME '10:45:00', 3, 2,  '197803152005011002', 'Lab IPA'),
    (4, 'Selasa', '5-6', TIME '11:00:00', TIME '12:30:00', 1, 6,  '198204102008012005', 'R. 101'),
    (4, 'Selasa', '5-6', TIME '11:00:00', TIME '12:30:00', 2, 1,  '197803152005011002', 'R. 201'),
    (4, 'Selasa', '5-6', TIME '11:00:00', TIME '12:30:00', 3, 11, '198811302014022003', 'R. 302'),
    -- Rabu
    (4, 'Rabu',   '1-2', TIME '07:30:00', TIME '09:00:00', 1, 7,  '199001052015032001', 'R. 101'),
    (4, 'Rabu',   '1-2', TIME '07:30:00', TIME '09:00:00', 2, 1,  '197803152005011002', 'R. 201'),
    (4, 'Rabu',   '1-2', TIME '07:30:00', TIME '09:00:00', 3, 5,  '198204102008012005', 'R. 302'),
    (4, 'Rabu',   '3-4', TIME '09:15:00', TIME '10:45:00', 1, 1,  '197803152005011002', 'R. 101'),
    (4, 'Rabu',   '3-4', TIME '09:15:00', TIME '10:45:00', 2, 9,  '199001052015032001', 'R. 201'),
    (4, 'Rabu',   '3-4', TIME '09:15:00', TIME '10:45:00', 3, 4,  '198507222010011004', 'Lab IPA'),
    (4, 'Rabu',   '5-6', TIME '11:00:00', TIME '12:30:00', 1, 11, '198811302014022003', 'R. 101'),
    (4, 'Rabu',   '5-6', TIME '11:00:00', TIME '12:30:00', 2, 5,  '198204102008012005', 'R. 201'),
    (4, 'Rabu',   '5-6', TIME '11:00:00', TIME '12:30:00', 3, 3,  '198507222010011004', 'Lab IPA 2'),
    -- Kamis
    (4, 'Kamis',  '1-2', TIME '07:30:00', TIME '09:00:00', 1, 4,  '198507222010011004', 'Lab IPA'),
    (4, 'Kamis',  '1-2', TIME '07:30:00', TIME '09:00:00', 2, 9,  '199001052015032001', 'R. 201'),
    (4, 'Kamis',  '1-2', TIME '07:30:00', TIME '09:00:00', 3, 1,  '197803152005011002', 'R. 302'),
    (4, 'Kamis',  '3-4', TIME '09:15:00', TIME '10:45:00', 1, 2,  '197803152005011002', 'Lab IPA 2'),
    (4, 'Kamis',  '3-4', TIME '09:15:00', TIME '10:45:00', 2, 11, '198811302014022003', 'R. 201'),
    (4, 'Kamis',  '3-4', TIME '09:15:00', TIME '10:45:00', 3, 6,  '198204102008012005', 'R. 302'),
    (4, 'Kamis',  '5-6', TIME '11:00:00', TIME '12:30:00', 1, 5,  '198204102008012005', 'R. 101'),
    (4, 'Kamis',  '5-6', TIME '11:00:00', TIME '12:30:00', 2, 7,  '199001052015032001', 'R. 201'),
    (4, 'Kamis',  '5-6', TIME '11:00:00', TIME '12:30:00', 3, 2,  '197803152005011002', 'Lab IPA'),
    -- Jumat
    (4, 'Jumat',  '1-2', TIME '07:30:00', TIME '08:45:00', 1, 3,  '198507222010011004', 'Lab IPA 2'),
    (4, 'Jumat',  '1-2', TIME '07:30:00', TIME '08:45:00', 2, 8,  '199001052015032001', 'R. 201'),
    (4, 'Jumat',  '1-2', TIME '07:30:00', TIME '08:45:00', 3, 5,  '198204102008012005', 'R. 302'),
    (4, 'Jumat',  '3-4', TIME '09:00:00', TIME '10:15:00', 1, 6,  '198204102008012005', 'R. 101'),
    (4, 'Jumat',  '3-4', TIME '09:00:00', TIME '10:15:00', 2, 1,  '197803152005011002', 'R. 201'),
    (4, 'Jumat',  '3-4', TIME '09:00:00', TIME '10:15:00', 3, 11, '198811302014022003', 'R. 302'),
    -- Sabtu
    (4, 'Sabtu',  '1-2', TIME '07:30:00', TIME '09:00:00', 1, 10, '198507222010011004', 'Lapangan Olahraga'),
    (4, 'Sabtu',  '1-2', TIME '07:30:00', TIME '09:00:00', 2, 6,  '198204102008012005', 'R. 201'),
    (4, 'Sabtu',  '1-2', TIME '07:30:00', TIME '09:00:00', 3, 7,  '199001052015032001', 'R. 302'),
    (4, 'Sabtu',  '3-4', TIME '09:15:00', TIME '10:45:00', 1, 1,  '197803152005011002', 'R. 101'),
    (4, 'Sabtu',  '3-4', TIME '09:15:00', TIME '10:45:00', 2, 10, '198507222010011004', 'Lapangan Olahraga'),
    (4, 'Sabtu',  '3-4', TIME '09:15:00', TIME '10:45:00', 3, 5,  '198204102008012005', 'R. 302'),
    (4, 'Sabtu',  '5-6', TIME '11:00:00', TIME '12:15:00', 1, 7,  '199001052015032001', 'R. 101'),
    (4, 'Sabtu',  '5-6', TIME '11:00:00', TIME '12:15:00', 2, 11, '198811302014022003', 'R. 201'),
    (4, 'Sabtu',  '5-6', TIME '11:00:00', TIME '12:15:00', 3, 10, '198507222010011004', 'Lapangan Olahraga');

INSERT INTO jadwal_piket (hari, nip) VALUES
    ('Senin',  '197803152005011002'), ('Senin',  '198204102008012005'),
    ('Selasa', '198507222010011004'), ('Selasa', '199001052015032001'),
    ('Rabu',   '197803152005011002'), ('Rabu',   '198811302014022003'),
    ('Kamis',  '198204102008012005'), ('Kamis',  '198507222010011004'),
    ('Jumat',  '199001052015032001'), ('Jumat',  '198811302014022003'),
    ('Sabtu',  '197803152005011002'), ('Sabtu',  '198507222010011004');

-- ------------------------------------------------------------------ helper: past school days (dropped at the end)
-- n = 1 is the most recent school day before @today; 24 days = the last 4 weeks, Senin..Sabtu only.

CREATE TABLE seed_hari (n INT PRIMARY KEY, tanggal DATE NOT NULL, hari VARCHAR(10) NOT NULL, d INT NOT NULL);
INSERT INTO seed_hari (n, tanggal, hari, d)
SELECT ROW_NUMBER() OVER (ORDER BY r.d), DATEADD('DAY', -r.d, @today),
       CASE ISO_DAY_OF_WEEK(DATEADD('DAY', -r.d, @today))
            WHEN 1 THEN 'Senin' WHEN 2 THEN 'Selasa' WHEN 3 THEN 'Rabu'
            WHEN 4 THEN 'Kamis' WHEN 5 THEN 'Jumat' ELSE 'Sabtu' END,
       r.d
FROM SYSTEM_RANGE(1, 28) r(d)
WHERE ISO_DAY_OF_WEEK(DATEADD('DAY', -r.d, @today)) <= 6;

-- ------------------------------------------------------------------ teacher leave (kepsek entries, all in the past)

INSERT INTO izin_guru (nip, jenis, tanggal_mulai, tanggal_selesai, keterangan, dicatat_oleh, created_at) VALUES
    ('199001052015032001', 'Sakit',
     (SELECT tanggal FROM seed_hari WHERE n = 10), (SELECT tanggal FROM seed_hari WHERE n = 9),
     'Demam, surat dokter terlampir', '196805121994031003',
     CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 10), ' 06:40:00') AS TIMESTAMP)),
    ('198204102008012005', 'Izin',
     (SELECT tanggal FROM seed_hari WHERE n = 4), (SELECT tanggal FROM seed_hari WHERE n = 4),
     'Menghadiri wisuda anak', '196805121994031003',
     CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 5), ' 14:00:00') AS TIMESTAMP)),
    ('198811302014022003', 'Cuti',
     (SELECT tanggal FROM seed_hari WHERE n = 20), (SELECT tanggal FROM seed_hari WHERE n = 18),
     'Cuti tahunan', '196805121994031003',
     CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 22), ' 10:00:00') AS TIMESTAMP));

-- ------------------------------------------------------------------ teacher attendance history
-- Every teacher (kepsek and BK too) on every past school day, except leave days and about one missed day each (Alfa).

INSERT INTO absen_guru (nip, tanggal, jam_masuk, jam_pulang, koordinat_masuk, koordinat_pulang, foto_masuk, foto_pulang, status, keterangan)
SELECT g.nip, h.tanggal,
       CASE WHEN MOD(g.gi + h.n, 11) = 0 THEN DATEADD('MINUTE', 35 + MOD(g.gi + h.n, 20), TIME '07:00:00')
            ELSE DATEADD('MINUTE', MOD(g.gi * 3 + h.n * 7, 38), TIME '06:50:00') END,
       DATEADD('MINUTE', MOD(g.gi + h.n * 5, 25), js.jam_pulang),
       '-6.214612,106.884523', '-6.214588,106.884471', '', '',
       CASE WHEN MOD(g.gi + h.n, 11) = 0 THEN 'Terlambat' ELSE 'Hadir' END,
       ''
FROM (SELECT nip, CAST(SUBSTRING(nip, 5, 4) AS INT) AS gi FROM guru) g   -- gi: a per-teacher number (birth MMDD)
CROSS JOIN seed_hari h
JOIN jam_sekolah js ON js.hari = h.hari
WHERE MOD(g.gi + h.n * 3, 29) <> 0
  AND NOT EXISTS (SELECT 1 FROM izin_guru i WHERE i.nip = g.nip AND h.tanggal BETWEEN i.tanggal_mulai AND i.tanggal_selesai);

-- ------------------------------------------------------------------ teaching journals (past lessons; a few left unfilled)

INSERT INTO jurnal (jadwal_id, tanggal, nip, status_guru, materi_ajar, foto, jam_input, created_at)
SELECT j.jadwal_id, h.tanggal, j.nip,
       'Hadir',
       CONCAT(m.nama_mapel, ': ',
              CASE MOD(j.jadwal_id + h.n, 4)
                   WHEN 0 THEN 'penjelasan materi baru dan tanya jawab'
                   WHEN 1 THEN 'latihan soal dan pembahasan'
                   WHEN 2 THEN 'diskusi kelompok dan presentasi'
                   ELSE 'ulangan harian dan remedial' END,
              ' (bab ', 1 + MOD(30 - h.n, 6), ')'),
       '',
       DATEADD('MINUTE', 10 + MOD(j.jadwal_id, 20), j.jam_mulai),
       CAST(CONCAT(h.tanggal, ' ', DATEADD('MINUTE', 10 + MOD(j.jadwal_id, 20), j.jam_mulai)) AS TIMESTAMP)
FROM seed_hari h
JOIN jadwal j ON j.hari = h.hari
JOIN mapel m ON m.mapel_id = j.mapel_id
WHERE MOD(j.jadwal_id + h.n, 13) <> 0
  AND EXISTS (SELECT 1 FROM absen_guru a WHERE a.nip = j.nip AND a.tanggal = h.tanggal);

-- ------------------------------------------------------------------ student daily attendance history
-- k = 1..12 per student; the formula spreads Alpa, Sakit, Izin, Terlambat, Pulang Cepat and Bolos over the weeks.

INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, jam_pulang, status, status_masuk, status_pulang, tipe_absensi, keterangan, nip_masuk, nip_pulang)
SELECT v.nisn, v.tanggal,
       CASE WHEN v.c IN (0, 1, 2) THEN NULL
            WHEN v.c IN (3, 4, 5) THEN DATEADD('MINUTE', 20 + MOD(v.k * 3 + v.n, 20), TIME '07:00:00')
            ELSE DATEADD('MINUTE', MOD(v.k * 7 + v.n * 3, 25), TIME '06:40:00') END,
       CASE WHEN v.c IN (0, 1, 2, 7) THEN NULL
            WHEN v.c = 6 THEN DATEADD('MINUTE', MOD(v.k * 7 + v.n, 30), TIME '09:30:00')
            ELSE DATEADD('MINUTE', MOD(v.k + v.n * 2, 20), js.jam_pulang) END,
       CASE v.c WHEN 0 THEN 'A' WHEN 1 THEN 'S' WHEN 2 THEN 'I' ELSE 'H' END,
       CASE WHEN v.c IN (0, 1, 2) THEN '-' WHEN v.c IN (3, 4, 5) THEN 'Terlambat' ELSE 'Tepat Waktu' END,
       CASE WHEN v.c IN (0, 1, 2) THEN '-' WHEN v.c = 6 THEN 'Pulang Cepat' WHEN v.c = 7 THEN 'Bolos' ELSE 'Tepat Waktu' END,
       CASE WHEN v.c IN (1, 2) THEN 'MANUAL' ELSE 'OTOMATIS' END,
       CASE v.c WHEN 1 THEN 'Sakit demam, surat dari orang tua'
                WHEN 2 THEN 'Izin acara keluarga'
                WHEN 6 THEN 'Pulang cepat: sakit kepala, dijemput orang tua'
                ELSE '' END,
       CASE WHEN v.c = 0 THEN '' ELSE COALESCE(p1.nip, p2.nip, '') END,
       CASE WHEN v.c IN (0, 1, 2, 7) THEN '' ELSE COALESCE(p1.nip, p2.nip, '') END
FROM (SELECT s.nisn, s.k, h.n, h.tanggal, h.hari, MOD(s.k * 7 + h.n * 5, 41) AS c
      FROM (SELECT nisn, (kelas_id - 1) * 4 + CAST(RIGHT(nisn, 1) AS INT) AS k FROM siswa) s
      CROSS JOIN seed_hari h) v
JOIN jam_sekolah js ON js.hari = v.hari
LEFT JOIN (SELECT a.tanggal, MIN(a.nip) AS nip                 -- a piket teacher of that weekday who was present
           FROM absen_guru a JOIN seed_hari h ON h.tanggal = a.tanggal
           JOIN jadwal_piket jp ON jp.hari = h.hari AND jp.nip = a.nip
           GROUP BY a.tanggal) p1 ON p1.tanggal = v.tanggal
LEFT JOIN (SELECT a.tanggal, MIN(a.nip) AS nip                 -- else any teacher who was present
           FROM absen_guru a JOIN guru g ON g.nip = a.nip AND g.jabatan <> 'Kepala Sekolah'
           GROUP BY a.tanggal) p2 ON p2.tanggal = v.tanggal;

INSERT INTO pengecualian_siswa (nisn, tanggal, jenis, keterangan, nip, created_at)
SELECT a.nisn, a.tanggal, CASE a.status WHEN 'S' THEN 'Sakit' ELSE 'Izin' END, a.keterangan, a.nip_masuk,
       CAST(CONCAT(a.tanggal, ' 07:10:00') AS TIMESTAMP)
FROM absensi_siswa a WHERE a.status IN ('S', 'I');

INSERT INTO izin_pulang_cepat (nisn, tanggal, jam, keterangan, foto_bukti, nip, created_at)
SELECT a.nisn, a.tanggal, a.jam_pulang, 'Sakit kepala, dijemput orang tua', '', a.nip_pulang,
       CAST(CONCAT(a.tanggal, ' ', a.jam_pulang) AS TIMESTAMP)
FROM absensi_siswa a WHERE a.status_pulang = 'Pulang Cepat';

INSERT INTO izin_keluar (nisn, tanggal, jam_keluar, jam_kembali, durasi, alasan, status, nip, created_at) VALUES
    ('0071234503', (SELECT tanggal FROM seed_hari WHERE n = 2), TIME '09:10:00', TIME '09:40:00', 30,
     'Fotokopi bahan tugas kelompok', 'Kembali', '198507222010011004',
     CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 2), ' 09:10:00') AS TIMESTAMP)),
    ('0061234502', (SELECT tanggal FROM seed_hari WHERE n = 3), TIME '10:00:00', TIME '10:35:00', 30,
     'Membeli obat di apotek depan sekolah', 'Kembali', '197803152005011002',
     CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 3), ' 10:00:00') AS TIMESTAMP)),
    ('0081234502', (SELECT tanggal FROM seed_hari WHERE n = 6), TIME '11:05:00', TIME '11:25:00', 20,
     'Mengambil perlengkapan praktikum yang tertinggal', 'Kembali', '198204102008012005',
     CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 6), ' 11:05:00') AS TIMESTAMP));

-- ------------------------------------------------------------------ per-lesson attendance for every journal-filled lesson

INSERT INTO absensi_mapel (jadwal_id, tanggal, nisn, status, is_locked, keterangan, nip, created_at)
SELECT jr.jadwal_id, jr.tanggal, s.nisn,
       CASE WHEN a.status = 'S' THEN 'Sakit'
            WHEN a.status = 'I' THEN 'Izin'
            WHEN a.status = 'A' OR a.status IS NULL THEN 'Alpa'
            WHEN a.status_pulang = 'Pulang Cepat' AND j.jam_mulai >= a.jam_pulang THEN 'Izin'
            WHEN a.status_pulang = 'Bolos' AND j.jam_ke = '5-6' THEN 'Bolos'
            ELSE 'Hadir' END,
       CASE WHEN a.status IN ('S', 'I') OR (a.status_pulang = 'Pulang Cepat' AND j.jam_mulai >= a.jam_pulang) THEN 1 ELSE 0 END,
       CASE WHEN a.status = 'S' THEN 'Sakit (data piket)'
            WHEN a.status = 'I' THEN 'Izin (data piket)'
            WHEN a.status_pulang = 'Pulang Cepat' AND j.jam_mulai >= a.jam_pulang THEN 'Pulang cepat (izin piket)'
            ELSE '' END,
       jr.nip, jr.created_at
FROM jurnal jr
JOIN jadwal j ON j.jadwal_id = jr.jadwal_id
JOIN siswa s ON s.kelas_id = j.kelas_id
LEFT JOIN absensi_siswa a ON a.nisn = s.nisn AND a.tanggal = jr.tanggal;

-- ------------------------------------------------------------------ grades (active year)

INSERT INTO penilaian (penilaian_id, tahun_id, mapel_id, kelas_id, nip, jenis_nilai, keterangan_global, kkm, tanggal) VALUES
    (1,  4, 1, 1, '197803152005011002', 'Ulangan Harian 1', 'Bab 1: Eksponen dan Logaritma', 75, (SELECT tanggal FROM seed_hari WHERE n = 16)),
    (2,  4, 1, 1, '197803152005011002', 'Tugas 1',          'Latihan soal persamaan linear', 75, (SELECT tanggal FROM seed_hari WHERE n = 8)),
    (3,  4, 2, 1, '197803152005011002', 'Ulangan Harian 1', 'Besaran dan satuan', 75, (SELECT tanggal FROM seed_hari WHERE n = 12)),
    (4,  4, 5, 1, '198204102008012005', 'Tugas 1',          'Menulis teks laporan hasil observasi', 75, (SELECT tanggal FROM seed_hari WHERE n = 10)),
    (5,  4, 8, 2, '199001052015032001', 'Ulangan Harian 1', 'Konsep permintaan dan penawaran', 75, (SELECT tanggal FROM seed_hari WHERE n = 14)),
    (6,  4, 5, 2, '198204102008012005', 'Ulangan Harian 1', 'Teks eksplanasi', 75, (SELECT tanggal FROM seed_hari WHERE n = 11)),
    (7,  4, 6, 2, '198204102008012005', 'Tugas 1',          'Descriptive text', 75, (SELECT tanggal FROM seed_hari WHERE n = 7)),
    (8,  4, 4, 3, '198507222010011004', 'Ulangan Harian 1', 'Sel dan jaringan', 75, (SELECT tanggal FROM seed_hari WHERE n = 15)),
    (9,  4, 1, 3, '197803152005011002', 'Tugas 1',          'Limit fungsi', 75, (SELECT tanggal FROM seed_hari WHERE n = 9)),
    (10, 4, 3, 3, '198507222010011004', 'Praktikum 1',      'Laporan praktikum laju reaksi', 75, (SELECT tanggal FROM seed_hari WHERE n = 5));

INSERT INTO nilai_siswa (penilaian_id, nisn, nilai)
SELECT p.penilaian_id, s.nisn,
       55 + MOD(((s.kelas_id - 1) * 4 + CAST(RIGHT(s.nisn, 1) AS INT)) * 17 + p.penilaian_id * 11, 45)
FROM penilaian p JOIN siswa s ON s.kelas_id = p.kelas_id;

-- ------------------------------------------------------------------ discipline

INSERT INTO master_pelanggaran (jenis_id, nama_pelanggaran, kategori, poin) VALUES
    (1,  'Terlambat masuk sekolah', 'Ringan', 5),
    (2,  'Tidak memakai atribut seragam lengkap', 'Ringan', 5),
    (3,  'Membuang sampah sembarangan', 'Ringan', 5),
    (4,  'Tidak mengerjakan tugas tanpa alasan', 'Ringan', 5),
    (5,  'Menggunakan HP saat pelajaran tanpa izin', 'Sedang', 15),
    (6,  'Bolos jam pelajaran', 'Sedang', 20),
    (7,  'Keluar lingkungan sekolah tanpa izin', 'Sedang', 20),
    (8,  'Merokok di lingkungan sekolah', 'Berat', 50),
    (9,  'Berkelahi dengan sesama siswa', 'Berat', 50),
    (10, 'Merusak fasilitas sekolah', 'Berat', 40);

INSERT INTO pelanggaran_siswa (pelanggaran_id, nisn, jenis_id, tahun_id, tanggal, jam, keterangan, nip_pencatat, created_at)
SELECT v.id, v.nisn, v.jenis_id, 4, h.tanggal, v.jam, v.ket, v.nip, CAST(CONCAT(h.tanggal, ' ', v.jam) AS TIMESTAMP)
FROM (VALUES
    (1, '0081234501', 1,  2,  TIME '07:25:00', 'Terlambat 25 menit tanpa keterangan', '197803152005011002'),
    (2, '0081234501', 2,  6,  TIME '07:40:00', 'Tidak memakai dasi dan ikat pinggang', '198204102008012005'),
    (3, '0071234501', 6,  4,  TIME '11:10:00', 'Tidak mengikuti pelajaran jam 5-6', '198811302014022003'),
    (4, '0071234503', 8,  9,  TIME '10:50:00', 'Kedapatan merokok di belakang kantin', '198507222010011004'),
    (5, '0061234502', 5,  3,  TIME '09:30:00', 'Bermain game di HP saat pelajaran', '198507222010011004'),
    (6, '0081234503', 1,  1,  TIME '07:20:00', 'Terlambat 20 menit, alasan bangun kesiangan', '197803152005011002'),
    (7, '0061234503', 3,  12, TIME '10:00:00', 'Membuang bungkus makanan di kelas', '198204102008012005'),
    (8, '0061234501', 9,  15, TIME '12:40:00', 'Berkelahi di lapangan saat istirahat', '198811302014022003'),
    (9, '0071234502', 2,  5,  TIME '07:35:00', 'Tidak memakai badge sekolah', '198204102008012005')
) v(id, nisn, jenis_id, hn, jam, ket, nip)
JOIN seed_hari h ON h.n = v.hn;

INSERT INTO master_tindakan (tindak_id, kategori, nama_tindakan) VALUES
    (1, 'Pembinaan',   'Teguran lisan'),
    (2, 'Pembinaan',   'Nasihat dan bimbingan wali kelas'),
    (3, 'Pembinaan',   'Membuat surat pernyataan'),
    (4, 'Konseling',   'Konseling individu'),
    (5, 'Konseling',   'Konseling kelompok'),
    (6, 'Pemanggilan', 'Panggilan orang tua/wali'),
    (7, 'Pemanggilan', 'Kunjungan rumah (home visit)'),
    (8, 'Sanksi',      'Surat peringatan'),
    (9, 'Sanksi',      'Skorsing');

INSERT INTO tindak_lanjut (nisn, tindak_id, tahun_id, pelanggaran_id, tanggal, hasil_konseling, nip_pencatat, created_at)
SELECT v.nisn, v.tindak_id, 4, v.pid, h.tanggal, v.hasil, v.nip, CAST(CONCAT(h.tanggal, ' ', v.jam) AS TIMESTAMP)
FROM (VALUES
    ('0071234501', 1, 3, 4,  TIME '12:45:00', 'Siswa mengakui kesalahan dan berjanji mengikuti semua pelajaran', '198811302014022003'),
    ('0071234503', 6, 4, 8,  TIME '10:00:00', 'Orang tua hadir, siswa membuat surat pernyataan tidak mengulangi', '198811302014022003'),
    ('0061234501', 4, 8, 14, TIME '09:00:00', 'Konseling tentang pengendalian emosi, dijadwalkan sesi lanjutan', '198811302014022003'),
    ('0061234503', 2, 7, 11, TIME '13:00:00', 'Diberi nasihat menjaga kebersihan kelas', '199001052015032001')
) v(nisn, tindak_id, pid, hn, jam, hasil, nip)
JOIN seed_hari h ON h.n = v.hn;

INSERT INTO tata_tertib (tipe, deskripsi, label, urutan) VALUES
    ('PELANGGARAN', 'Datang terlambat ke sekolah setelah pukul 07.15', 'Ringan', 1),
    ('PELANGGARAN', 'Tidak memakai seragam atau atribut sesuai ketentuan', 'Ringan', 2),
    ('PELANGGARAN', 'Membuang sampah tidak pada tempatnya', 'Ringan', 3),
    ('PELANGGARAN', 'Menggunakan telepon genggam saat pelajaran tanpa izin guru', 'Sedang', 4),
    ('PELANGGARAN', 'Meninggalkan jam pelajaran atau lingkungan sekolah tanpa izin', 'Sedang', 5),
    ('PELANGGARAN', 'Merokok di lingkungan sekolah', 'Berat', 6),
    ('PELANGGARAN', 'Berkelahi atau melakukan kekerasan terhadap sesama', 'Berat', 7),
    ('PELANGGARAN', 'Merusak fasilitas milik sekolah', 'Berat', 8),
    ('SANKSI', 'Teguran lisan dan pencatatan poin oleh guru', 'Ringan', 1),
    ('SANKSI', 'Pembinaan oleh wali kelas dan membuat surat pernyataan', 'Sedang', 2),
    ('SANKSI', 'Pemanggilan orang tua dan pembinaan oleh guru BK', 'Berat', 3),
    ('SANKSI', 'Skorsing atau dikembalikan kepada orang tua', 'Berat', 4);

-- ------------------------------------------------------------------ announcements, notifications

INSERT INTO pengumuman (judul, isi, tanggal, lampiran, target, penulis, created_at) VALUES
    ('Jadwal Penilaian Tengah Semester',
     'Penilaian Tengah Semester dilaksanakan mulai Senin depan pukul 07.30. Siswa wajib hadir 15 menit sebelum ujian dan membawa kartu peserta. Jadwal lengkap ada pada lampiran.',
     DATEADD('DAY', -1, @today), 'jadwal_pts.pdf', 'Semua', 'admin', CAST(CONCAT(DATEADD('DAY', -1, @today), ' 08:00:00') AS TIMESTAMP)),
    ('Libur Nasional dan Cuti Bersama',
     'Sehubungan dengan hari libur nasional, kegiatan belajar mengajar diliburkan sesuai kalender pendidikan. Kegiatan kembali normal pada hari berikutnya.',
     DATEADD('DAY', -4, @today), '', 'Semua', 'admin', CAST(CONCAT(DATEADD('DAY', -4, @today), ' 09:30:00') AS TIMESTAMP)),
    ('Pendaftaran Ekstrakurikuler Semester Ini',
     'Pendaftaran anggota baru ekstrakurikuler Pramuka dan Basket dibuka. Silakan menghubungi pembina masing-masing.',
     DATEADD('DAY', -12, @today), '', 'Semua', 'admin', CAST(CONCAT(DATEADD('DAY', -12, @today), ' 10:00:00') AS TIMESTAMP));

INSERT INTO notifikasi (username, judul, isi, tipe, waktu, is_read) VALUES
    ('0081234501', 'Pelanggaran dicatat', 'Terlambat masuk sekolah', 'pelanggaran', CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 2), ' 07:26:00') AS TIMESTAMP), 0),
    ('0081234503', 'Pelanggaran dicatat', 'Terlambat masuk sekolah', 'pelanggaran', CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 1), ' 07:21:00') AS TIMESTAMP), 1),
    ('ortu.hendra', 'Pelanggaran anak dicatat', 'Candra Wijaya: Terlambat masuk sekolah', 'pelanggaran', CAST(CONCAT((SELECT tanggal FROM seed_hari WHERE n = 1), ' 07:21:00') AS TIMESTAMP), 0),
    ('0071234502', 'Pengumuman baru', 'Jadwal Penilaian Tengah Semester', 'pengumuman', CAST(CONCAT(DATEADD('DAY', -1, @today), ' 08:00:00') AS TIMESTAMP), 1);

-- ------------------------------------------------------------------ archives (the three archived semesters)

INSERT INTO arsip (judul, kategori, arsip_semester, tahun_id, nama_file, tgl_arsip, keterangan, diunggah_oleh)
SELECT CONCAT('Arsip Semester ', t.semester, ' ', t.tahun),
       CASE t.tahun_id WHEN 3 THEN 'Rekap Nilai dan Rapor' WHEN 2 THEN 'Rekap Absensi' ELSE 'Dokumen Kurikulum' END,
       CONCAT(t.semester, ' ', t.tahun), t.tahun_id,
       CONCAT('arsip_', LOWER(t.semester), '_', REPLACE(t.tahun, '/', '_'), '.pdf'),
       DATEADD('DAY', 7, t.tanggal_selesai),
       CONCAT('Arsip akhir semester ', t.semester, ' tahun ajaran ', t.tahun),
       'admin'
FROM tahun_ajaran t WHERE t.is_aktif = 0 ORDER BY t.tahun_id DESC;

-- ------------------------------------------------------------------ extracurriculars

INSERT INTO ekskul (ekskul_id, nama_ekskul, deskripsi, metode_absensi, jadwal_latihan, lokasi, status) VALUES
    (1, 'Pramuka', 'Gerakan Pramuka Gugus Depan SMA Negeri 1 Pelderex', 'SCAN', 'Sabtu, 13:00 - 15:00', 'Lapangan Upacara', 'Aktif'),
    (2, 'Basket',  'Klub bola basket putra dan putri', 'MANUAL', 'Rabu, 14:00 - 16:00', 'Lapangan Basket', 'Aktif');

INSERT INTO ekskul_pembina (ekskul_id, nip, peran, nama_kelompok) VALUES
    (1, '198507222010011004', 'Pembina', ''),        -- Ahmad Fauzi: all of Pramuka
    (2, '199001052015032001', 'Pelatih', ''),        -- Dewi Lestari: all of Basket
    (2, '198811302014022003', 'Pembina', 'Putri');   -- Rina Kusumawati (BK): Basket, group Putri

INSERT INTO ekskul_anggota (ekskul_id, nisn, nama_kelompok, status, tanggal_daftar) VALUES
    (1, '0081234501', 'Regu Elang',    'Aktif', DATEADD('DAY', -80, @today)),
    (1, '0081234503', 'Regu Elang',    'Aktif', DATEADD('DAY', -80, @today)),
    (1, '0061234501', 'Regu Rajawali', 'Aktif', DATEADD('DAY', -80, @today)),
    (1, '0071234502', 'Regu Melati',   'Aktif', DATEADD('DAY', -80, @today)),
    (1, '0071234504', 'Regu Melati',   'Aktif', DATEADD('DAY', -79, @today)),
    (2, '0081234502', 'Putri', 'Aktif', DATEADD('DAY', -78, @today)),
    (2, '0061234503', 'Putri', 'Aktif', DATEADD('DAY', -78, @today)),
    (2, '0071234501', 'Putra', 'Aktif', DATEADD('DAY', -78, @today)),
    (2, '0071234503', 'Putra', 'Aktif', DATEADD('DAY', -77, @today)),
    (2, '0061234502', 'Putra', 'Aktif', DATEADD('DAY', -77, @today));

-- Past sessions (on days the coach was present): Pramuka on the last 3 such Saturdays, Basket on the last 2
-- Wednesdays, Basket Putri (guru BK) on the last Wednesday.
INSERT INTO ekskul_kegiatan (ekskul_id, nama_kelompok, tanggal, jam_mulai, jam_selesai, materi, lokasi, metode_absensi, nip, status, created_at)
SELECT 1, '', x.tanggal, TIME '13:00:00', TIME '15:00:00',
       CASE x.rn WHEN 1 THEN 'Tali temali dan simpul dasar'
                 WHEN 2 THEN 'Baris-berbaris dan sandi morse'
                 ELSE 'Persiapan perkemahan: mendirikan tenda' END,
       'Lapangan Upacara', 'SCAN', '198507222010011004', 'Selesai', CAST(CONCAT(x.tanggal, ' 13:00:00') AS TIMESTAMP)
FROM (SELECT h.tanggal, ROW_NUMBER() OVER (ORDER BY h.n) AS rn FROM seed_hari h
      WHERE h.hari = 'Sabtu'
        AND EXISTS (SELECT 1 FROM absen_guru a WHERE a.nip = '198507222010011004' AND a.tanggal = h.tanggal)) x
WHERE x.rn <= 3 ORDER BY x.tanggal;

INSERT INTO ekskul_kegiatan (ekskul_id, nama_kelompok, tanggal, jam_mulai, jam_selesai, materi, lokasi, metode_absensi, nip, status, created_at)
SELECT 2, '', x.tanggal, TIME '14:00:00', TIME '16:00:00',
       CASE x.rn WHEN 1 THEN 'Latihan dribble dan lay-up' ELSE 'Latihan passing dan shooting' END,
       'Lapangan Basket', 'MANUAL', '199001052015032001', 'Selesai', CAST(CONCAT(x.tanggal, ' 14:00:00') AS TIMESTAMP)
FROM (SELECT h.tanggal, ROW_NUMBER() OVER (ORDER BY h.n) AS rn FROM seed_hari h
      WHERE h.hari = 'Rabu'
        AND EXISTS (SELECT 1 FROM absen_guru a WHERE a.nip = '199001052015032001' AND a.tanggal = h.tanggal)) x
WHERE x.rn <= 2 ORDER BY x.tanggal;

INSERT INTO ekskul_kegiatan (ekskul_id, nama_kelompok, tanggal, jam_mulai, jam_selesai, materi, lokasi, metode_absensi, nip, status, created_at)
SELECT 2, 'Putri', x.tanggal, TIME '16:00:00', TIME '17:00:00', 'Latihan free throw tim putri',
       'Lapangan Basket', 'MANUAL', '198811302014022003', 'Selesai', CAST(CONCAT(x.tanggal, ' 16:00:00') AS TIMESTAMP)
FROM (SELECT h.tanggal, ROW_NUMBER() OVER (ORDER BY h.n) AS rn FROM seed_hari h
      WHERE h.hari = 'Rabu'
        AND EXISTS (SELECT 1 FROM absen_guru a WHERE a.nip = '198811302014022003' AND a.tanggal = h.tanggal)) x
WHERE x.rn <= 1;

INSERT INTO ekskul_absensi (kegiatan_id, nisn, status_kehadiran, waktu_absen, nip)
SELECT k.kegiatan_id, a.nisn,
       CASE MOD(k.kegiatan_id * 3 + CAST(RIGHT(a.nisn, 2) AS INT) + a.id, 9)
            WHEN 0 THEN 'Sakit' WHEN 1 THEN 'Izin' WHEN 2 THEN 'Alpa' ELSE 'Hadir' END,
       DATEADD('MINUTE', 5 + MOD(a.id, 10), k.created_at), k.nip
FROM ekskul_kegiatan k
JOIN ekskul_anggota a ON a.ekskul_id = k.ekskul_id AND (k.nama_kelompok = '' OR a.nama_kelompok = k.nama_kelompok);

-- ------------------------------------------------------------------ activity log

INSERT INTO log_aktivitas (waktu, username, nama_user, role_id, aktivitas, deskripsi)
SELECT CAST(CONCAT(h.tanggal, ' ', v.jam) AS TIMESTAMP), v.username, u.nama, u.role_id, v.aktivitas, v.deskripsi
FROM (VALUES
    (12, TIME '07:05:00', '197803152005011002', 'Absensi', 'Absen masuk guru'),
    (9,  TIME '10:55:00', '198507222010011004', 'Pelanggaran', 'Mencatat pelanggaran Gilang Ramadhan (Merokok di lingkungan sekolah)'),
    (8,  TIME '10:05:00', '198811302014022003', 'Tindak Lanjut', 'Mencatat tindak lanjut Gilang Ramadhan: Panggilan orang tua/wali'),
    (5,  TIME '14:00:00', '196805121994031003', 'Izin Guru', 'Mencatat izin guru Siti Rahmawati, S.Pd.'),
    (3,  TIME '09:35:00', '198507222010011004', 'Pelanggaran', 'Mencatat pelanggaran Joko Susilo (Menggunakan HP saat pelajaran tanpa izin)'),
    (2,  TIME '08:10:00', 'admin', 'Profil Sekolah', 'Memperbarui data profil sekolah'),
    (1,  TIME '07:21:00', '197803152005011002', 'Pelanggaran', 'Mencatat pelanggaran Candra Wijaya (Terlambat masuk sekolah)'),
    (1,  TIME '09:20:00', '197803152005011002', 'Jurnal', 'Mengisi jurnal mengajar'),
    (1,  TIME '13:20:00', '198204102008012005', 'Absensi', 'Absen pulang guru')
) v(hn, jam, username, aktivitas, deskripsi)
JOIN seed_hari h ON h.n = v.hn
JOIN users u ON u.username = v.username;

INSERT INTO log_aktivitas (waktu, username, nama_user, role_id, aktivitas, deskripsi)
SELECT CAST(CONCAT(DATEADD('DAY', -1, @today), ' ', v.jam) AS TIMESTAMP), v.username, u.nama, u.role_id, v.aktivitas, v.deskripsi
FROM (VALUES
    (TIME '08:00:00', 'admin', 'Pengumuman', 'Menambahkan pengumuman: Jadwal Penilaian Tengah Semester')
) v(jam, username, aktivitas, deskripsi)
JOIN users u ON u.username = v.username;

INSERT INTO log_aktivitas (waktu, username, nama_user, role_id, aktivitas, deskripsi)
SELECT CAST(CONCAT(@today, ' ', v.jam) AS TIMESTAMP), v.username, u.nama, u.role_id, v.aktivitas, v.deskripsi
FROM (VALUES
    (TIME '05:30:00', 'admin', 'Sistem', 'Pencadangan data harian selesai'),
    (TIME '05:45:00', 'admin', 'Login', 'Login ke panel admin')
) v(jam, username, aktivitas, deskripsi)
JOIN users u ON u.username = v.username;

-- ------------------------------------------------------------------ done

DROP TABLE seed_hari;
