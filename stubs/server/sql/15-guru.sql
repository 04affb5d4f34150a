-- Teacher's day (issue 5): one piket entry on a future school day, so that a class's per-lesson attendance shows a
-- row the teacher can't change. Dina Marlina (X IPA 1) is Sakit on the first Tuesday at least 21 days after @today;
-- Budi Santoso teaches Fisika there at 07:30. Nothing else is added; @today itself stays clean.
INSERT INTO pengecualian_siswa (nisn, tanggal, jenis, keterangan, nip, created_at)
SELECT '0081234504', d.t, 'Sakit', 'Demam, surat dari orang tua', '198507222010011004', CAST(CONCAT(@today, ' 07:05:00') AS TIMESTAMP)
FROM (SELECT DATEADD('DAY', 21 + MOD(9 - ISO_DAY_OF_WEEK(DATEADD('DAY', 21, @today)), 7), @today) AS t) d;
