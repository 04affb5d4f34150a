-- Head teacher's area. Run after 00-schema.sql and 01-seed.sql.
-- The seed spells ranks "Tk. I"; the profile screen (PengaturanKepsekActivity) offers them as "Tingkat I", so a
-- loaded rank would not match its list and a save would overwrite it with the list's first entry.
UPDATE guru SET pangkat_golongan = REPLACE(pangkat_golongan, 'Tk. I', 'Tingkat I') WHERE pangkat_golongan LIKE '%Tk. I %';
