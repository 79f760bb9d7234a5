-- Sample data of the device that the stand-ins in stubs/device serve: the SDK service's auth
-- settings and ACL list, the apps installed on the panel, the personalization address book
-- and its ACL rows, and the monitor service's LCD size. Read by DeviceStandIns.install().

CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT);
INSERT INTO settings VALUES
    ('MACHINE_ADMIN_AUTH', 'true'), ('USER_ADMIN_AUTH', 'true'), ('USER_AUTH', 'true'),
    ('LOGIN_STATUS', 'true'), ('MACHINE_ADMIN_PERMISSION', 'all'), ('USER_ADMIN_PERMISSION', 'all'),
    ('LCD_SIZE', 'LCD_10');

-- Apps installed on the panel; a NULL required function means the app declares no meta-data.
CREATE TABLE installed_apps (componentName TEXT PRIMARY KEY, label TEXT, requiredFunction TEXT);
INSERT INTO installed_apps VALUES
    ('com.example.scanapp/com.example.scanapp.ScanActivity', 'Scan to Folder', 'limit_func_scan'),
    ('com.example.copyapp/com.example.copyapp.CopyActivity', 'ID Card Copy', 'limit_func_copy'),
    ('com.example.faxscan/com.example.faxscan.SendActivity', 'Scan and Fax', 'limit_func_scan|limit_func_fax'),
    ('com.example.notepad/com.example.notepad.NoteActivity', 'Notepad', NULL);

-- The SDK service's ACL list: limited or unlimited, and the default for users without a row.
CREATE TABLE acl_list (componentName TEXT PRIMARY KEY, aclSetting TEXT, defaultUsable TEXT);
INSERT INTO acl_list VALUES
    ('com.example.scanapp/com.example.scanapp.ScanActivity', 'limited', 'usable'),
    ('com.example.copyapp/com.example.copyapp.CopyActivity', 'limited', 'unusable'),
    ('com.example.faxscan/com.example.faxscan.SendActivity', 'unlimited', 'unusable'),
    ('com.example.notepad/com.example.notepad.NoteActivity', 'limited', 'usable'),
    ('jp.co.velralio.advop.legacyappmanager/1', 'limited', 'usable'),
    ('jp.co.velralio.advop.legacyappmanager/5', 'unlimited', 'unusable');

-- Address book: tag 1 is the frequent tag, 2-11 the kana rows, 12-21 Latin letters, 22-26 groups.
CREATE TABLE tags (tagId INTEGER PRIMARY KEY, keyDisplay TEXT);
INSERT INTO tags VALUES
    (1, 'Freq.'), (2, 'ア'), (3, 'カ'), (4, 'サ'), (5, 'タ'), (6, 'ナ'), (7, 'ハ'), (8, 'マ'), (9, 'ヤ'),
    (10, 'ラ'), (11, 'ワ'), (12, 'AB'), (13, 'CD'), (14, 'EF'), (15, 'GH'), (16, 'IJK'), (17, 'LMN'),
    (18, 'OPQ'), (19, 'RST'), (20, 'UVW'), (21, 'XYZ'), (22, 'Sales'), (23, 'Design'), (24, 'Office'),
    (25, 'Guests'), (26, 'Support');

CREATE TABLE entries (entryId INTEGER PRIMARY KEY, registrationNumber INTEGER, name TEXT,
    userCodeData_loginUserName TEXT);
INSERT INTO entries VALUES
    (1, '1', 'Aoki Taro', 'aoki'), (2, '2', 'Baba Hanako', 'baba'), (3, '3', 'Chiba Ken', 'chiba'),
    (4, '10', 'Endo Yumi', 'endo'), (5, '11', 'Fujita Sho', 'fujita'), (6, '25', 'Goto Mai', 'goto'),
    (7, '120', 'Hara Jun', 'hara'), (8, '121', 'Ikeda Rin', '');

-- Tags each entry is filed under; tag 0 (all entries) needs no rows.
CREATE TABLE entry_tags (entryId INTEGER, tagId INTEGER);
INSERT INTO entry_tags VALUES
    (1, 1), (2, 1), (3, 1), (7, 1),
    (1, 2), (4, 2), (3, 5), (2, 7), (6, 3), (5, 7), (7, 7), (8, 2),
    (1, 12), (2, 12), (3, 13), (4, 14), (5, 14), (6, 15), (7, 15), (8, 16),
    (1, 22), (4, 22), (6, 23);

-- Per-user ACL rows; entry -2 holds the default set. Entry 3 has none yet.
CREATE TABLE aclInfo (entryId INTEGER, componentName TEXT, aclInfo INTEGER);
INSERT INTO aclInfo VALUES
    (1, 'com.example.scanapp/com.example.scanapp.ScanActivity', 1),
    (1, 'com.example.copyapp/com.example.copyapp.CopyActivity', 0),
    (1, 'com.example.notepad/com.example.notepad.NoteActivity', 1),
    (1, 'jp.co.velralio.advop.legacyappmanager/1', 1),
    (2, 'com.example.scanapp/com.example.scanapp.ScanActivity', 0),
    (2, 'com.example.copyapp/com.example.copyapp.CopyActivity', 1),
    (2, 'com.example.notepad/com.example.notepad.NoteActivity', 0),
    (2, 'jp.co.velralio.advop.legacyappmanager/1', 0),
    (-2, 'com.example.scanapp/com.example.scanapp.ScanActivity', 1),
    (-2, 'com.example.copyapp/com.example.copyapp.CopyActivity', 0),
    (-2, 'com.example.notepad/com.example.notepad.NoteActivity', 1),
    (-2, 'jp.co.velralio.advop.legacyappmanager/1', 1);
