-- Teacher's day: one piket entry on a future school day, so that a class's per-lesson attendance shows a
-- row the teacher can't change. Hana Safitri (XI IPS 1) is Sakit on the first Wednesday at least 21 days after @today;
-- Budi Santoso teaches Matematika there at 07:30. Nothing else is added; @today itself stays clean.
INSERT INTO pengecualian_siswa (nisn, tanggal, jenis, keterangan, nip, created_at)
SELECT '0071234504', d.t, 'Sakit', 'Demam, surat dari orang tua', '198811302014022003', CAST(CONCAT(@today, ' 07:05:00') AS TIMESTAMP)
FROM (SELECT DATEADD('DAY', 21 + MOD(10 - ISO_DAY_OF_WEEK(DATEADD('DAY', 21, @today)), 7), @today) AS t) d;
