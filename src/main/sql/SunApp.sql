-- Attribute database of the app. The build turns this text into the asset SunApp.db with
-- sqlite3; LoginActivity copies the asset to files/inverter.db, which DatabaseHelper opens.
--
-- Column names keep the case that the code's getColumnIndex calls use, and tbl_AttrDefine keeps
-- valRange as its ninth column (index 8), which "select *" readers take by position.
-- Names are English in every language column; the app falls back to them for any language.
-- User columns: commonuser = Operator, adminUser = Engineer, specialuser = Admin, alluser = all.
-- valType: 1 U16, 2 U32, 3 I16, 4 I32, 5 enum ("value:label|..."), 7 ASCII, 9 switch, 11 IP,
-- 12 text, 14 read-only text. readWrite: RW, RO or WO. Registers: register (v2), registerV1,
-- registerV3; moduli likewise.

CREATE TABLE tbl_AttrDefine (
    attrNo INTEGER NOT NULL,
    deviceType TEXT NOT NULL,
    equipmentType INTEGER NOT NULL DEFAULT 1,
    nameEn TEXT,
    nameCh TEXT,
    valType INTEGER,
    valUnitEn TEXT,
    valUnitCh TEXT,
    valRange TEXT,
    defaultVal TEXT,
    addrLength INTEGER,
    addrLengthV3 INTEGER,
    valModbusModulus INTEGER,
    v1_valModbusModulus INTEGER,
    v3_valModbusModulus INTEGER,
    register INTEGER,
    registerV1 INTEGER,
    registerV3 INTEGER,
    readWrite TEXT,
    commonuser INTEGER DEFAULT 0,
    adminUser INTEGER DEFAULT 0,
    specialuser INTEGER DEFAULT 0,
    alluser INTEGER DEFAULT 0,
    nameFr TEXT,
    nameDe TEXT,
    nameJp TEXT,
    nameRu TEXT,
    nameKo TEXT,
    nameEs TEXT,
    valEnumEn TEXT,
    valEnumCh TEXT,
    valEnumFr TEXT,
    valEnumDe TEXT,
    valEnumJp TEXT,
    valEnumRu TEXT,
    valEnumKo TEXT,
    valEnumEs TEXT
);

CREATE TABLE tbl_ConfingPara (
    attrNo INTEGER NOT NULL,
    equipmentType INTEGER NOT NULL DEFAULT 1,
    groupid INTEGER NOT NULL,
    sortId INTEGER NOT NULL,
    isQuickPara INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE tbl_GroupInfo (
    groupid INTEGER PRIMARY KEY,
    groupEn TEXT,
    groupCh TEXT,
    groupFr TEXT,
    groupDe TEXT,
    groupJp TEXT,
    groupRu TEXT,
    groupKo TEXT,
    groupEs TEXT,
    sequence INTEGER
);

CREATE TABLE tbl_RealTimePara (
    attrNo INTEGER NOT NULL,
    groupId INTEGER NOT NULL,
    deviceType TEXT
);

-- One row per grid code: rated frequency and voltage, which protection levels the code uses
-- (1 = shown), and a 0/1 column per rated capacity telling whether the model offers the code.
CREATE TABLE tbl_GridCodePara (
    GridCodeNo INTEGER PRIMARY KEY,
    Fn INTEGER,
    Vn INTEGER,
    Level1OvVn INTEGER,
    Level2OvVn INTEGER,
    Level3OvVn INTEGER,
    Level4OvVn INTEGER,
    Level1UnVn INTEGER,
    Level2UnVn INTEGER,
    Level3UnVn INTEGER,
    Level4UnVn INTEGER,
    Level1OvFn INTEGER,
    Level2OvFn INTEGER,
    Level1UnFn INTEGER,
    Level2UnFn INTEGER,
    Level3UnFn INTEGER,
    Level4UnFn INTEGER,
    TenMinOvProc INTEGER,
    V1_TenMinOvProc INTEGER,
    equipmentType INTEGER,
    C20KTL INTEGER DEFAULT 0,
    C17KTL INTEGER DEFAULT 0,
    C15KTL INTEGER DEFAULT 0,
    C12KTL INTEGER DEFAULT 0,
    C10KTL INTEGER DEFAULT 0,
    C8KTL INTEGER DEFAULT 0,
    C245KTL INTEGER DEFAULT 0,
    C23KTL INTEGER DEFAULT 0,
    C28KTL INTEGER DEFAULT 0,
    C33KTL INTEGER DEFAULT 0,
    C40KTL INTEGER DEFAULT 0,
    C25KTL INTEGER DEFAULT 0,
    C30KTL INTEGER DEFAULT 0,
    C30KTLA INTEGER DEFAULT 0,
    C50KTLC1 INTEGER DEFAULT 0,
    C22KTLUS INTEGER DEFAULT 0,
    C42KTL INTEGER DEFAULT 0,
    C36KTL INTEGER DEFAULT 0,
    C33KTLJP INTEGER DEFAULT 0,
    C40KTLJP INTEGER DEFAULT 0,
    C50KTL INTEGER DEFAULT 0,
    C43KTLINC1 INTEGER DEFAULT 0,
    C247KTLJP INTEGER DEFAULT 0,
    C60KTL INTEGER DEFAULT 0,
    C45KTLUS INTEGER DEFAULT 0,
    C40KTLUS INTEGER DEFAULT 0,
    C33KTLUS INTEGER DEFAULT 0,
    C36KTLUS INTEGER DEFAULT 0,
    C55KTLHVD1 INTEGER DEFAULT 0,
    C55KTLINHVD1 INTEGER DEFAULT 0,
    C55KTLHVD1001 INTEGER DEFAULT 0,
    C60KTLHVD1001 INTEGER DEFAULT 0,
    CSUN200033KTLA INTEGER DEFAULT 0,
    CSUN200033KTLE001 INTEGER DEFAULT 0,
    C70KTLC1 INTEGER DEFAULT 0,
    C65KTL INTEGER DEFAULT 0,
    C60KTLV3 INTEGER DEFAULT 0,
    C61KTLINC1 INTEGER DEFAULT 0,
    C55KTL INTEGER DEFAULT 0,
    C48KTL INTEGER DEFAULT 0,
    C625KTLJP INTEGER DEFAULT 0,
    C555KTLJP INTEGER DEFAULT 0,
    C50KTLJP INTEGER DEFAULT 0,
    C299KTL INTEGER DEFAULT 0
);

-- One row per grid code: rated frequency and voltage, which protection levels the code uses
-- (1 = shown), and a 0/1 column per rated capacity telling whether the model offers the code.
CREATE TABLE tbl_GridCodePara_sun8000 (
    GridCodeNo INTEGER PRIMARY KEY,
    Fn INTEGER,
    Vn INTEGER,
    Level1OvVn INTEGER,
    Level2OvVn INTEGER,
    Level3OvVn INTEGER,
    Level4OvVn INTEGER,
    Level1UnVn INTEGER,
    Level2UnVn INTEGER,
    Level3UnVn INTEGER,
    Level4UnVn INTEGER,
    Level1OvFn INTEGER,
    Level2OvFn INTEGER,
    Level1UnFn INTEGER,
    Level2UnFn INTEGER,
    Level3UnFn INTEGER,
    Level4UnFn INTEGER,
    TenMinOvProc INTEGER,
    V1_TenMinOvProc INTEGER,
    equipmentType INTEGER,
    C20KTL INTEGER DEFAULT 0,
    C17KTL INTEGER DEFAULT 0,
    C15KTL INTEGER DEFAULT 0,
    C12KTL INTEGER DEFAULT 0,
    C10KTL INTEGER DEFAULT 0,
    C8KTL INTEGER DEFAULT 0,
    C125KTL INTEGER DEFAULT 0,
    C250KTL INTEGER DEFAULT 0,
    C375KTL INTEGER DEFAULT 0,
    C500KTL INTEGER DEFAULT 0,
    C630KTL INTEGER DEFAULT 0,
    C750KTL INTEGER DEFAULT 0,
    C875KTL INTEGER DEFAULT 0,
    C1000KTL INTEGER DEFAULT 0,
    C1125KTL INTEGER DEFAULT 0,
    C1250KTL INTEGER DEFAULT 0
);

CREATE TABLE tbl_AlarmExpInfo (
    AlarmID INTEGER NOT NULL,
    ReasonID INTEGER NOT NULL,
    deviceType TEXT NOT NULL,
    AlarmName TEXT,
    AlarmNameEn TEXT,
    alarmNameDe TEXT,
    alarmNameFr TEXT,
    alarmNameJp TEXT,
    alarmNameRu TEXT,
    alarmNameKo TEXT,
    alarmNameEs TEXT,
    AlarmLevel INTEGER,
    AlarmExplain TEXT,
    AlarmExplainEn TEXT,
    ClearAdvice TEXT,
    ClearAdviceEn TEXT,
    ClearAdviceDe TEXT,
    ClearAdviceFr TEXT,
    ClearAdviceJp TEXT,
    ClearAdviceRu TEXT,
    ClearAdviceKo TEXT,
    ClearAdviceEs TEXT,
    RemoveCategories TEXT,
    isDynamicAdaptation INTEGER DEFAULT 0
);

CREATE TABLE tbl_ModelInfo (
    No INTEGER PRIMARY KEY,
    Model TEXT,
    RatedPower TEXT,
    MaxPower TEXT,
    Pmax TEXT,
    Qmax TEXT,
    Strings TEXT,
    MPPTNmbers INTEGER
);

INSERT INTO tbl_GroupInfo (groupid, groupEn, groupCh, groupFr, groupDe, groupJp, groupRu, groupKo, groupEs, sequence) VALUES
    (5, 'Inverter Settings', 'Inverter Settings', 'Inverter Settings', 'Inverter Settings', 'Inverter Settings', 'Inverter Settings', 'Inverter Settings', 'Inverter Settings', 10),
    (1, 'Grid Parameters', 'Grid Parameters', 'Grid Parameters', 'Grid Parameters', 'Grid Parameters', 'Grid Parameters', 'Grid Parameters', 'Grid Parameters', 11),
    (6, 'Protection Parameters', 'Protection Parameters', 'Protection Parameters', 'Protection Parameters', 'Protection Parameters', 'Protection Parameters', 'Protection Parameters', 'Protection Parameters', 12),
    (4, 'Feature Parameters', 'Feature Parameters', 'Feature Parameters', 'Feature Parameters', 'Feature Parameters', 'Feature Parameters', 'Feature Parameters', 'Feature Parameters', 13),
    (57, 'Power Adjustment', 'Power Adjustment', 'Power Adjustment', 'Power Adjustment', 'Power Adjustment', 'Power Adjustment', 'Power Adjustment', 'Power Adjustment', 14),
    (3, 'RS485', 'RS485', 'RS485', 'RS485', 'RS485', 'RS485', 'RS485', 'RS485', 15),
    (52, 'Ethernet', 'Ethernet', 'Ethernet', 'Ethernet', 'Ethernet', 'Ethernet', 'Ethernet', 'Ethernet', 16),
    (53, 'Management System', 'Management System', 'Management System', 'Management System', 'Management System', 'Management System', 'Management System', 'Management System', 17),
    (54, 'PLC', 'PLC', 'PLC', 'PLC', 'PLC', 'PLC', 'PLC', 'PLC', 18),
    (29, 'Grid Output', 'Grid Output', 'Grid Output', 'Grid Output', 'Grid Output', 'Grid Output', 'Grid Output', 'Grid Output', 20),
    (28, 'PV Input', 'PV Input', 'PV Input', 'PV Input', 'PV Input', 'PV Input', 'PV Input', 'PV Input', 21),
    (51, 'Energy Yield', 'Energy Yield', 'Energy Yield', 'Energy Yield', 'Energy Yield', 'Energy Yield', 'Energy Yield', 'Energy Yield', 22),
    (19, 'User Parameters', 'User Parameters', 'User Parameters', 'User Parameters', 'User Parameters', 'User Parameters', 'User Parameters', 'User Parameters', 30),
    (20, 'Wired Network', 'Wired Network', 'Wired Network', 'Wired Network', 'Wired Network', 'Wired Network', 'Wired Network', 'Wired Network', 31),
    (23, 'RS485', 'RS485', 'RS485', 'RS485', 'RS485', 'RS485', 'RS485', 'RS485', 32),
    (24, 'Extended Parameters', 'Extended Parameters', 'Extended Parameters', 'Extended Parameters', 'Extended Parameters', 'Extended Parameters', 'Extended Parameters', 'Extended Parameters', 33),
    (37, 'DI', 'DI', 'DI', 'DI', 'DI', 'DI', 'DI', 'DI', 34),
    (56, 'Storage Path', 'Storage Path', 'Storage Path', 'Storage Path', 'Storage Path', 'Storage Path', 'Storage Path', 'Storage Path', 35),
    (60, 'IEC103', 'IEC103', 'IEC103', 'IEC103', 'IEC103', 'IEC103', 'IEC103', 'IEC103', 36),
    (61, 'IEC104', 'IEC104', 'IEC104', 'IEC104', 'IEC104', 'IEC104', 'IEC104', 'IEC104', 37),
    (100, 'Configuration', 'Configuration', 'Configuration', 'Configuration', 'Configuration', 'Configuration', 'Configuration', 'Configuration', 38),
    (101, 'Forwarding', 'Forwarding', 'Forwarding', 'Forwarding', 'Forwarding', 'Forwarding', 'Forwarding', 'Forwarding', 39),
    (103, 'Remote Shutdown', 'Remote Shutdown', 'Remote Shutdown', 'Remote Shutdown', 'Remote Shutdown', 'Remote Shutdown', 'Remote Shutdown', 'Remote Shutdown', 40),
    (26, 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 50),
    (27, 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 'Running Parameters', 51),
    (34, 'EMI Parameters', 'EMI Parameters', 'EMI Parameters', 'EMI Parameters', 'EMI Parameters', 'EMI Parameters', 'EMI Parameters', 'EMI Parameters', 52),
    (48, 'Configuration Parameters', 'Configuration Parameters', 'Configuration Parameters', 'Configuration Parameters', 'Configuration Parameters', 'Configuration Parameters', 'Configuration Parameters', 'Configuration Parameters', 53),
    (49, 'Maintenance', 'Maintenance', 'Maintenance', 'Maintenance', 'Maintenance', 'Maintenance', 'Maintenance', 'Maintenance', 54),
    (132, 'STS Parameters', 'STS Parameters', 'STS Parameters', 'STS Parameters', 'STS Parameters', 'STS Parameters', 'STS Parameters', 'STS Parameters', 55);

-- Inverters
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (12072, 'Sun2000', 1, 'Grid code', 'Grid code', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42072, 40002, 42000, 'RW', 0, 0, 0, 1, 'Grid code', 'Grid code', 'Grid code', 'Grid code', 'Grid code', 'Grid code', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA'),
    (12073, 'Sun2000', 1, 'Output mode', 'Output mode', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 32002, 32002, 42001, 'RW', 0, 0, 0, 1, 'Output mode', 'Output mode', 'Output mode', 'Output mode', 'Output mode', 'Output mode', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire'),
    (12074, 'Sun2000', 1, 'Power factor', 'Power factor', 3, 'N/A', 'N/A', '[-1,1]', '1.000', 1, 1, 1000, 1000, 1000, 42401, 41601, 42401, 'RW', 0, 0, 0, 1, 'Power factor', 'Power factor', 'Power factor', 'Power factor', 'Power factor', 'Power factor', '', '', '', '', '', '', '', ''),
    (12076, 'Sun2000', 1, 'Voltage rise suppression', 'Voltage rise suppression', 1, 'V', 'V', '[0,300]', '', 1, 1, 10, 10, 10, 42402, 41602, 42402, 'RW', 0, 0, 0, 1, 'Voltage rise suppression', 'Voltage rise suppression', 'Voltage rise suppression', 'Voltage rise suppression', 'Voltage rise suppression', 'Voltage rise suppression', '', '', '', '', '', '', '', ''),
    (12080, 'Sun2000', 1, 'Isolation setting', 'Isolation setting', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42403, 41603, 42403, 'RW', 0, 0, 0, 1, 'Isolation setting', 'Isolation setting', 'Isolation setting', 'Isolation setting', 'Isolation setting', 'Isolation setting', '0:Input ungrounded, with TF|1:Input ungrounded, without TF', '0:Input ungrounded, with TF|1:Input ungrounded, without TF', '0:Input ungrounded, with TF|1:Input ungrounded, without TF', '0:Input ungrounded, with TF|1:Input ungrounded, without TF', '0:Input ungrounded, with TF|1:Input ungrounded, without TF', '0:Input ungrounded, with TF|1:Input ungrounded, without TF', '0:Input ungrounded, with TF|1:Input ungrounded, without TF', '0:Input ungrounded, with TF|1:Input ungrounded, without TF'),
    (12291, 'Sun2000', 1, 'Time zone', 'Time zone', 5, 'min', 'min', '', '0', 1, 1, 1, 1, 1, 42404, 41604, 42404, 'RW', 0, 0, 0, 1, 'Time zone', 'Time zone', 'Time zone', 'Time zone', 'Time zone', 'Time zone', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00'),
    (12500, 'Sun2000', 1, 'System time', 'System time', 2, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 40000, 40000, 40000, 'RO', 0, 0, 0, 1, 'System time', 'System time', 'System time', 'System time', 'System time', 'System time', '', '', '', '', '', '', '', ''),
    (12063, 'Sun2000', 1, 'Level-1 OV protection', 'Level-1 OV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42410, 41610, 42410, 'RW', 0, 1, 1, 0, 'Level-1 OV protection', 'Level-1 OV protection', 'Level-1 OV protection', 'Level-1 OV protection', 'Level-1 OV protection', 'Level-1 OV protection', '', '', '', '', '', '', '', ''),
    (12045, 'Sun2000', 1, 'Level-1 OV protection time', 'Level-1 OV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42412, 41612, 42412, 'RW', 0, 1, 1, 0, 'Level-1 OV protection time', 'Level-1 OV protection time', 'Level-1 OV protection time', 'Level-1 OV protection time', 'Level-1 OV protection time', 'Level-1 OV protection time', '', '', '', '', '', '', '', ''),
    (12064, 'Sun2000', 1, 'Level-2 OV protection', 'Level-2 OV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42414, 41614, 42414, 'RW', 0, 1, 1, 0, 'Level-2 OV protection', 'Level-2 OV protection', 'Level-2 OV protection', 'Level-2 OV protection', 'Level-2 OV protection', 'Level-2 OV protection', '', '', '', '', '', '', '', ''),
    (12047, 'Sun2000', 1, 'Level-2 OV protection time', 'Level-2 OV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42416, 41616, 42416, 'RW', 0, 1, 1, 0, 'Level-2 OV protection time', 'Level-2 OV protection time', 'Level-2 OV protection time', 'Level-2 OV protection time', 'Level-2 OV protection time', 'Level-2 OV protection time', '', '', '', '', '', '', '', ''),
    (14016, 'Sun2000', 1, 'Level-3 OV protection', 'Level-3 OV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42418, 41618, 42418, 'RW', 0, 1, 1, 0, 'Level-3 OV protection', 'Level-3 OV protection', 'Level-3 OV protection', 'Level-3 OV protection', 'Level-3 OV protection', 'Level-3 OV protection', '', '', '', '', '', '', '', ''),
    (14017, 'Sun2000', 1, 'Level-3 OV protection time', 'Level-3 OV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42420, 41620, 42420, 'RW', 0, 1, 1, 0, 'Level-3 OV protection time', 'Level-3 OV protection time', 'Level-3 OV protection time', 'Level-3 OV protection time', 'Level-3 OV protection time', 'Level-3 OV protection time', '', '', '', '', '', '', '', ''),
    (14018, 'Sun2000', 1, 'Level-4 OV protection', 'Level-4 OV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42422, 41622, 42422, 'RW', 0, 1, 1, 0, 'Level-4 OV protection', 'Level-4 OV protection', 'Level-4 OV protection', 'Level-4 OV protection', 'Level-4 OV protection', 'Level-4 OV protection', '', '', '', '', '', '', '', ''),
    (14019, 'Sun2000', 1, 'Level-4 OV protection time', 'Level-4 OV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42424, 41624, 42424, 'RW', 0, 1, 1, 0, 'Level-4 OV protection time', 'Level-4 OV protection time', 'Level-4 OV protection time', 'Level-4 OV protection time', 'Level-4 OV protection time', 'Level-4 OV protection time', '', '', '', '', '', '', '', ''),
    (12065, 'Sun2000', 1, 'Level-1 UV protection', 'Level-1 UV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42426, 41626, 42426, 'RW', 0, 1, 1, 0, 'Level-1 UV protection', 'Level-1 UV protection', 'Level-1 UV protection', 'Level-1 UV protection', 'Level-1 UV protection', 'Level-1 UV protection', '', '', '', '', '', '', '', ''),
    (12049, 'Sun2000', 1, 'Level-1 UV protection time', 'Level-1 UV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42428, 41628, 42428, 'RW', 0, 1, 1, 0, 'Level-1 UV protection time', 'Level-1 UV protection time', 'Level-1 UV protection time', 'Level-1 UV protection time', 'Level-1 UV protection time', 'Level-1 UV protection time', '', '', '', '', '', '', '', ''),
    (12066, 'Sun2000', 1, 'Level-2 UV protection', 'Level-2 UV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42430, 41630, 42430, 'RW', 0, 1, 1, 0, 'Level-2 UV protection', 'Level-2 UV protection', 'Level-2 UV protection', 'Level-2 UV protection', 'Level-2 UV protection', 'Level-2 UV protection', '', '', '', '', '', '', '', ''),
    (12051, 'Sun2000', 1, 'Level-2 UV protection time', 'Level-2 UV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42432, 41632, 42432, 'RW', 0, 1, 1, 0, 'Level-2 UV protection time', 'Level-2 UV protection time', 'Level-2 UV protection time', 'Level-2 UV protection time', 'Level-2 UV protection time', 'Level-2 UV protection time', '', '', '', '', '', '', '', ''),
    (14020, 'Sun2000', 1, 'Level-3 UV protection', 'Level-3 UV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42434, 41634, 42434, 'RW', 0, 1, 1, 0, 'Level-3 UV protection', 'Level-3 UV protection', 'Level-3 UV protection', 'Level-3 UV protection', 'Level-3 UV protection', 'Level-3 UV protection', '', '', '', '', '', '', '', ''),
    (14021, 'Sun2000', 1, 'Level-3 UV protection time', 'Level-3 UV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42436, 41636, 42436, 'RW', 0, 1, 1, 0, 'Level-3 UV protection time', 'Level-3 UV protection time', 'Level-3 UV protection time', 'Level-3 UV protection time', 'Level-3 UV protection time', 'Level-3 UV protection time', '', '', '', '', '', '', '', ''),
    (14022, 'Sun2000', 1, 'Level-4 UV protection', 'Level-4 UV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42438, 41638, 42438, 'RW', 0, 1, 1, 0, 'Level-4 UV protection', 'Level-4 UV protection', 'Level-4 UV protection', 'Level-4 UV protection', 'Level-4 UV protection', 'Level-4 UV protection', '', '', '', '', '', '', '', ''),
    (14023, 'Sun2000', 1, 'Level-4 UV protection time', 'Level-4 UV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42440, 41640, 42440, 'RW', 0, 1, 1, 0, 'Level-4 UV protection time', 'Level-4 UV protection time', 'Level-4 UV protection time', 'Level-4 UV protection time', 'Level-4 UV protection time', 'Level-4 UV protection time', '', '', '', '', '', '', '', ''),
    (12067, 'Sun2000', 1, 'Level-1 OF protection', 'Level-1 OF protection', 1, 'Hz', 'Hz', '', '', 1, 1, 100, 100, 100, 42442, 41642, 42442, 'RW', 0, 1, 1, 0, 'Level-1 OF protection', 'Level-1 OF protection', 'Level-1 OF protection', 'Level-1 OF protection', 'Level-1 OF protection', 'Level-1 OF protection', '', '', '', '', '', '', '', ''),
    (12053, 'Sun2000', 1, 'Level-1 OF protection time', 'Level-1 OF protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42444, 41644, 42444, 'RW', 0, 1, 1, 0, 'Level-1 OF protection time', 'Level-1 OF protection time', 'Level-1 OF protection time', 'Level-1 OF protection time', 'Level-1 OF protection time', 'Level-1 OF protection time', '', '', '', '', '', '', '', ''),
    (12068, 'Sun2000', 1, 'Level-2 OF protection', 'Level-2 OF protection', 1, 'Hz', 'Hz', '', '', 1, 1, 100, 100, 100, 42446, 41646, 42446, 'RW', 0, 1, 1, 0, 'Level-2 OF protection', 'Level-2 OF protection', 'Level-2 OF protection', 'Level-2 OF protection', 'Level-2 OF protection', 'Level-2 OF protection', '', '', '', '', '', '', '', ''),
    (12055, 'Sun2000', 1, 'Level-2 OF protection time', 'Level-2 OF protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42448, 41648, 42448, 'RW', 0, 1, 1, 0, 'Level-2 OF protection time', 'Level-2 OF protection time', 'Level-2 OF protection time', 'Level-2 OF protection time', 'Level-2 OF protection time', 'Level-2 OF protection time', '', '', '', '', '', '', '', ''),
    (12069, 'Sun2000', 1, 'Level-1 UF protection', 'Level-1 UF protection', 1, 'Hz', 'Hz', '', '', 1, 1, 100, 100, 100, 42450, 41650, 42450, 'RW', 0, 1, 1, 0, 'Level-1 UF protection', 'Level-1 UF protection', 'Level-1 UF protection', 'Level-1 UF protection', 'Level-1 UF protection', 'Level-1 UF protection', '', '', '', '', '', '', '', ''),
    (12057, 'Sun2000', 1, 'Level-1 UF protection time', 'Level-1 UF protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42452, 41652, 42452, 'RW', 0, 1, 1, 0, 'Level-1 UF protection time', 'Level-1 UF protection time', 'Level-1 UF protection time', 'Level-1 UF protection time', 'Level-1 UF protection time', 'Level-1 UF protection time', '', '', '', '', '', '', '', ''),
    (12070, 'Sun2000', 1, 'Level-2 UF protection', 'Level-2 UF protection', 1, 'Hz', 'Hz', '', '', 1, 1, 100, 100, 100, 42454, 41654, 42454, 'RW', 0, 1, 1, 0, 'Level-2 UF protection', 'Level-2 UF protection', 'Level-2 UF protection', 'Level-2 UF protection', 'Level-2 UF protection', 'Level-2 UF protection', '', '', '', '', '', '', '', ''),
    (12059, 'Sun2000', 1, 'Level-2 UF protection time', 'Level-2 UF protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42456, 41656, 42456, 'RW', 0, 1, 1, 0, 'Level-2 UF protection time', 'Level-2 UF protection time', 'Level-2 UF protection time', 'Level-2 UF protection time', 'Level-2 UF protection time', 'Level-2 UF protection time', '', '', '', '', '', '', '', ''),
    (12071, 'Sun2000', 1, '10-minute OV protection', '10-minute OV protection', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 42458, 41658, 42458, 'RW', 0, 1, 1, 0, '10-minute OV protection', '10-minute OV protection', '10-minute OV protection', '10-minute OV protection', '10-minute OV protection', '10-minute OV protection', '', '', '', '', '', '', '', ''),
    (12061, 'Sun2000', 1, '10-minute OV protection time', '10-minute OV protection time', 2, 'ms', 'ms', '', '', 2, 2, 1, 1, 1, 42460, 41660, 42460, 'RW', 0, 1, 1, 0, '10-minute OV protection time', '10-minute OV protection time', '10-minute OV protection time', '10-minute OV protection time', '10-minute OV protection time', '10-minute OV protection time', '', '', '', '', '', '', '', ''),
    (12087, 'Sun2000', 1, 'HVRT triggering threshold', 'HVRT triggering threshold', 1, 'V', 'V', '[230,345]', '', 1, 1, 10, 10, 10, 42470, 41670, 42470, 'RW', 0, 1, 1, 0, 'HVRT triggering threshold', 'HVRT triggering threshold', 'HVRT triggering threshold', 'HVRT triggering threshold', 'HVRT triggering threshold', 'HVRT triggering threshold', '', '', '', '', '', '', '', ''),
    (12088, 'Sun2000', 1, 'LVRT triggering threshold', 'LVRT triggering threshold', 1, 'V', 'V', '[115,230]', '', 1, 1, 10, 10, 10, 42471, 41671, 42471, 'RW', 0, 1, 1, 0, 'LVRT triggering threshold', 'LVRT triggering threshold', 'LVRT triggering threshold', 'LVRT triggering threshold', 'LVRT triggering threshold', 'LVRT triggering threshold', '', '', '', '', '', '', '', ''),
    (12230, 'Sun2000', 1, 'Active power change gradient', 'Active power change gradient', 2, '%/s', '%/s', '[0.1,1000]', '', 2, 2, 1000, 1000, 1000, 42472, 41672, 42472, 'RW', 0, 0, 0, 1, 'Active power change gradient', 'Active power change gradient', 'Active power change gradient', 'Active power change gradient', 'Active power change gradient', 'Active power change gradient', '', '', '', '', '', '', '', ''),
    (12320, 'Sun2000', 1, 'Night-time reactive power', 'Night-time reactive power', 1, '%', '%', '[0,100]', '', 1, 1, 10, 10, 10, 42474, 41674, 42474, 'RW', 0, 0, 0, 1, 'Night-time reactive power', 'Night-time reactive power', 'Night-time reactive power', 'Night-time reactive power', 'Night-time reactive power', 'Night-time reactive power', '', '', '', '', '', '', '', ''),
    (12508, 'Sun2000', 1, 'Overfrequency derating trigger', 'Overfrequency derating trigger', 1, 'Hz', 'Hz', '[40,60)', '', 1, 1, 100, 100, 100, 42475, 41675, 42475, 'RW', 0, 0, 0, 1, 'Overfrequency derating trigger', 'Overfrequency derating trigger', 'Overfrequency derating trigger', 'Overfrequency derating trigger', 'Overfrequency derating trigger', 'Overfrequency derating trigger', '', '', '', '', '', '', '', ''),
    (10034, 'Sun2000', 1, 'Overfrequency derating cutoff', 'Overfrequency derating cutoff', 1, 'Hz', 'Hz', '[40,60)', '', 1, 1, 100, 100, 100, 42476, 41676, 42476, 'RW', 0, 0, 0, 1, 'Overfrequency derating cutoff', 'Overfrequency derating cutoff', 'Overfrequency derating cutoff', 'Overfrequency derating cutoff', 'Overfrequency derating cutoff', 'Overfrequency derating cutoff', '', '', '', '', '', '', '', ''),
    (10035, 'Sun2000', 1, 'Overfrequency derating recovery', 'Overfrequency derating recovery', 1, 'Hz', 'Hz', '[40,60)', '', 1, 1, 100, 100, 100, 42477, 41677, 42477, 'RW', 0, 0, 0, 1, 'Overfrequency derating recovery', 'Overfrequency derating recovery', 'Overfrequency derating recovery', 'Overfrequency derating recovery', 'Overfrequency derating recovery', 'Overfrequency derating recovery', '', '', '', '', '', '', '', ''),
    (12736, 'Sun2000', 1, 'Underfrequency rise trigger', 'Underfrequency rise trigger', 1, 'Hz', 'Hz', '[40,60)', '', 1, 1, 100, 100, 100, 42478, 41678, 42478, 'RW', 0, 0, 0, 1, 'Underfrequency rise trigger', 'Underfrequency rise trigger', 'Underfrequency rise trigger', 'Underfrequency rise trigger', 'Underfrequency rise trigger', 'Underfrequency rise trigger', '', '', '', '', '', '', '', ''),
    (12737, 'Sun2000', 1, 'Underfrequency rise cutoff', 'Underfrequency rise cutoff', 1, 'Hz', 'Hz', '[40,60)', '', 1, 1, 100, 100, 100, 42479, 41679, 42479, 'RW', 0, 0, 0, 1, 'Underfrequency rise cutoff', 'Underfrequency rise cutoff', 'Underfrequency rise cutoff', 'Underfrequency rise cutoff', 'Underfrequency rise cutoff', 'Underfrequency rise cutoff', '', '', '', '', '', '', '', ''),
    (12278, 'Sun2000', 1, 'Active power limit', 'Active power limit', 2, 'kW', 'kW', '[0.1,1000]', '', 2, 2, 1000, 1000, 1000, 42480, 41680, 42480, 'RW', 0, 0, 0, 1, 'Active power limit', 'Active power limit', 'Active power limit', 'Active power limit', 'Active power limit', 'Active power limit', '', '', '', '', '', '', '', ''),
    (12279, 'Sun2000', 1, 'Apparent power limit', 'Apparent power limit', 2, 'kVA', 'kVA', '[0.1,1000]', '', 2, 2, 1000, 1000, 1000, 42482, 41682, 42482, 'RW', 0, 0, 0, 1, 'Apparent power limit', 'Apparent power limit', 'Apparent power limit', 'Apparent power limit', 'Apparent power limit', 'Apparent power limit', '', '', '', '', '', '', '', ''),
    (12294, 'Sun2000', 1, 'Communication address', 'Communication address', 1, 'N/A', 'N/A', '[1,247]', '1', 1, 1, 1, 1, 1, 42484, 41684, 42484, 'RW', 0, 0, 0, 1, 'Communication address', 'Communication address', 'Communication address', 'Communication address', 'Communication address', 'Communication address', '', '', '', '', '', '', '', ''),
    (12293, 'Sun2000', 1, 'Baud rate', 'Baud rate', 5, 'N/A', 'N/A', '', '1', 1, 1, 1, 1, 1, 42485, 41685, 42485, 'RW', 0, 0, 0, 1, 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200'),
    (12801, 'Sun2000', 1, 'Language', 'Language', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42601, 41960, 42601, 'RW', 0, 0, 0, 1, 'Language', 'Language', 'Language', 'Language', 'Language', 'Language', '0:English|1:Chinese|2:French|3:German|4:Japanese|5:Russian|6:Korean|7:Spanish', '0:English|1:Chinese|2:French|3:German|4:Japanese|5:Russian|6:Korean|7:Spanish', '0:English|1:Chinese|2:French|3:German|4:Japanese|5:Russian|6:Korean|7:Spanish', '0:English|1:Chinese|2:French|3:German|4:Japanese|5:Russian|6:Korean|7:Spanish', '0:English|1:Chinese|2:French|3:German|4:Japanese|5:Russian|6:Korean|7:Spanish', '0:English|1:Chinese|2:French|3:German|4:Japanese|5:Russian|6:Korean|7:Spanish', '0:English|1:Chinese|2:French|3:German|4:Japanese|5:Russian|6:Korean|7:Spanish', '0:English|1:Chinese|2:French|3:German|4:Japanese|5:Russian|6:Korean|7:Spanish'),
    (12802, 'Sun2000', 1, 'DI1 switch', 'DI1 switch', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42602, 41961, 42602, 'RW', 0, 0, 0, 1, 'DI1 switch', 'DI1 switch', 'DI1 switch', 'DI1 switch', 'DI1 switch', 'DI1 switch', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12803, 'Sun2000', 1, 'DI2 switch', 'DI2 switch', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42603, 41962, 42603, 'RW', 0, 0, 0, 1, 'DI2 switch', 'DI2 switch', 'DI2 switch', 'DI2 switch', 'DI2 switch', 'DI2 switch', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12804, 'Sun2000', 1, 'DI operation', 'DI operation', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42604, 41963, 42604, 'RW', 0, 0, 0, 1, 'DI operation', 'DI operation', 'DI operation', 'DI operation', 'DI operation', 'DI operation', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown'),
    (12805, 'Sun2000', 1, 'Dry contact', 'Dry contact', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42605, 41964, 42605, 'RW', 0, 0, 0, 1, 'Dry contact', 'Dry contact', 'Dry contact', 'Dry contact', 'Dry contact', 'Dry contact', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12806, 'Sun2000', 1, 'Communication mode', 'Communication mode', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42606, 41965, 42606, 'RW', 0, 0, 0, 1, 'Communication mode', 'Communication mode', 'Communication mode', 'Communication mode', 'Communication mode', 'Communication mode', '0:RS485|1:MBUS', '0:RS485|1:MBUS', '0:RS485|1:MBUS', '0:RS485|1:MBUS', '0:RS485|1:MBUS', '0:RS485|1:MBUS', '0:RS485|1:MBUS', '0:RS485|1:MBUS'),
    (12807, 'Sun2000', 1, 'Leakage current protection', 'Leakage current protection', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42607, 41966, 42607, 'RW', 0, 0, 0, 1, 'Leakage current protection', 'Leakage current protection', 'Leakage current protection', 'Leakage current protection', 'Leakage current protection', 'Leakage current protection', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12808, 'Sun2000', 1, 'MPPT multi-peak scanning', 'MPPT multi-peak scanning', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42608, 41967, 42608, 'RW', 0, 0, 0, 1, 'MPPT multi-peak scanning', 'MPPT multi-peak scanning', 'MPPT multi-peak scanning', 'MPPT multi-peak scanning', 'MPPT multi-peak scanning', 'MPPT multi-peak scanning', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12809, 'Sun2000', 1, 'RCD enhancement', 'RCD enhancement', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42609, 41968, 42609, 'RW', 0, 0, 0, 1, 'RCD enhancement', 'RCD enhancement', 'RCD enhancement', 'RCD enhancement', 'RCD enhancement', 'RCD enhancement', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12810, 'Sun2000', 1, 'Reactive power output at night', 'Reactive power output at night', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42610, 41969, 42610, 'RW', 0, 0, 0, 1, 'Reactive power output at night', 'Reactive power output at night', 'Reactive power output at night', 'Reactive power output at night', 'Reactive power output at night', 'Reactive power output at night', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12811, 'Sun2000', 1, 'PQ mode', 'PQ mode', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42611, 41970, 42611, 'RW', 0, 0, 0, 1, 'PQ mode', 'PQ mode', 'PQ mode', 'PQ mode', 'PQ mode', 'PQ mode', '0:Active power priority|1:Reactive power priority', '0:Active power priority|1:Reactive power priority', '0:Active power priority|1:Reactive power priority', '0:Active power priority|1:Reactive power priority', '0:Active power priority|1:Reactive power priority', '0:Active power priority|1:Reactive power priority', '0:Active power priority|1:Reactive power priority', '0:Active power priority|1:Reactive power priority'),
    (12812, 'Sun2000', 1, 'PV module type', 'PV module type', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42612, 41971, 42612, 'RW', 0, 0, 0, 1, 'PV module type', 'PV module type', 'PV module type', 'PV module type', 'PV module type', 'PV module type', '0:Crystalline silicon|1:Film', '0:Crystalline silicon|1:Film', '0:Crystalline silicon|1:Film', '0:Crystalline silicon|1:Film', '0:Crystalline silicon|1:Film', '0:Crystalline silicon|1:Film', '0:Crystalline silicon|1:Film', '0:Crystalline silicon|1:Film'),
    (12813, 'Sun2000', 1, 'PV module compensation', 'PV module compensation', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42613, 41972, 42613, 'RW', 0, 0, 0, 1, 'PV module compensation', 'PV module compensation', 'PV module compensation', 'PV module compensation', 'PV module compensation', 'PV module compensation', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12814, 'Sun2000', 1, 'String connection mode', 'String connection mode', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42614, 41973, 42614, 'RW', 0, 0, 0, 1, 'String connection mode', 'String connection mode', 'String connection mode', 'String connection mode', 'String connection mode', 'String connection mode', '0:Automatic detection|1:Independent|2:Parallel', '0:Automatic detection|1:Independent|2:Parallel', '0:Automatic detection|1:Independent|2:Parallel', '0:Automatic detection|1:Independent|2:Parallel', '0:Automatic detection|1:Independent|2:Parallel', '0:Automatic detection|1:Independent|2:Parallel', '0:Automatic detection|1:Independent|2:Parallel', '0:Automatic detection|1:Independent|2:Parallel'),
    (12815, 'Sun2000', 1, 'Shutdown at communication loss', 'Shutdown at communication loss', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42615, 41974, 42615, 'RW', 0, 0, 0, 1, 'Shutdown at communication loss', 'Shutdown at communication loss', 'Shutdown at communication loss', 'Shutdown at communication loss', 'Shutdown at communication loss', 'Shutdown at communication loss', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12816, 'Sun2000', 1, 'DC rectification', 'DC rectification', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42616, 41975, 42616, 'RW', 0, 0, 0, 1, 'DC rectification', 'DC rectification', 'DC rectification', 'DC rectification', 'DC rectification', 'DC rectification', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12817, 'Sun2000', 1, 'Soft start', 'Soft start', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42617, 41976, 42617, 'RW', 0, 0, 0, 1, 'Soft start', 'Soft start', 'Soft start', 'Soft start', 'Soft start', 'Soft start', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12818, 'Sun2000', 1, 'Hibernate at night', 'Hibernate at night', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42618, 41977, 42618, 'RW', 0, 0, 0, 1, 'Hibernate at night', 'Hibernate at night', 'Hibernate at night', 'Hibernate at night', 'Hibernate at night', 'Hibernate at night', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12819, 'Sun2000', 1, 'MBUS communication', 'MBUS communication', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42619, 41978, 42619, 'RW', 0, 0, 0, 1, 'MBUS communication', 'MBUS communication', 'MBUS communication', 'MBUS communication', 'MBUS communication', 'MBUS communication', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12820, 'Sun2000', 1, 'AFCI', 'AFCI', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42620, 41979, 42620, 'RW', 0, 0, 0, 1, 'AFCI', 'AFCI', 'AFCI', 'AFCI', 'AFCI', 'AFCI', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12821, 'Sun2000', 1, 'Arc detection adaptation', 'Arc detection adaptation', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42621, 41980, 42621, 'RW', 0, 0, 0, 1, 'Arc detection adaptation', 'Arc detection adaptation', 'Arc detection adaptation', 'Arc detection adaptation', 'Arc detection adaptation', 'Arc detection adaptation', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12822, 'Sun2000', 1, 'Anti-islanding protection', 'Anti-islanding protection', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42129, 41981, 42129, 'RW', 0, 0, 0, 1, 'Anti-islanding protection', 'Anti-islanding protection', 'Anti-islanding protection', 'Anti-islanding protection', 'Anti-islanding protection', 'Anti-islanding protection', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12823, 'Sun2000', 1, 'LVRT', 'LVRT', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42622, 41982, 42622, 'RW', 0, 0, 0, 1, 'LVRT', 'LVRT', 'LVRT', 'LVRT', 'LVRT', 'LVRT', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12824, 'Sun2000', 1, 'HVRT', 'HVRT', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42623, 41983, 42623, 'RW', 0, 0, 0, 1, 'HVRT', 'HVRT', 'HVRT', 'HVRT', 'HVRT', 'HVRT', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12825, 'Sun2000', 1, 'Tracker controller', 'Tracker controller', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42624, 41984, 42624, 'RW', 0, 0, 0, 1, 'Tracker controller', 'Tracker controller', 'Tracker controller', 'Tracker controller', 'Tracker controller', 'Tracker controller', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12826, 'Sun2000', 1, 'Strong adaptability', 'Strong adaptability', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42625, 41985, 42625, 'RW', 0, 0, 0, 1, 'Strong adaptability', 'Strong adaptability', 'Strong adaptability', 'Strong adaptability', 'Strong adaptability', 'Strong adaptability', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12827, 'Sun2000', 1, 'First no-zero setting', 'First no-zero setting', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42626, 41986, 42626, 'RW', 0, 0, 0, 1, 'First no-zero setting', 'First no-zero setting', 'First no-zero setting', 'First no-zero setting', 'First no-zero setting', 'First no-zero setting', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2'),
    (12828, 'Sun2000', 1, 'Second no-zero setting', 'Second no-zero setting', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42627, 41987, 42627, 'RW', 0, 0, 0, 1, 'Second no-zero setting', 'Second no-zero setting', 'Second no-zero setting', 'Second no-zero setting', 'Second no-zero setting', 'Second no-zero setting', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2', '0:Not set|1:Option 1|2:Option 2'),
    (12829, 'Sun2000', 1, 'Backup switch', 'Backup switch', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 42628, 41988, 42628, 'RW', 0, 0, 0, 1, 'Backup switch', 'Backup switch', 'Backup switch', 'Backup switch', 'Backup switch', 'Backup switch', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12830, 'Sun2000', 1, 'Battery power switch', 'Battery power switch', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 42629, 41989, 42629, 'RW', 0, 0, 0, 1, 'Battery power switch', 'Battery power switch', 'Battery power switch', 'Battery power switch', 'Battery power switch', 'Battery power switch', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12831, 'Sun2000', 1, 'Anti-backflow', 'Anti-backflow', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 42630, 41990, 42630, 'RW', 0, 0, 0, 1, 'Anti-backflow', 'Anti-backflow', 'Anti-backflow', 'Anti-backflow', 'Anti-backflow', 'Anti-backflow', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (2001, 'Sun2000', 1, 'Model', 'Model', 5, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 32001, 40710, 30070, 'RO', 0, 0, 0, 1, 'Model', 'Model', 'Model', 'Model', 'Model', 'Model', '0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|30:SUN2000-50KTL|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|426:SUN2000-10KTL-M1', '0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|30:SUN2000-50KTL|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|426:SUN2000-10KTL-M1', '0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|30:SUN2000-50KTL|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|426:SUN2000-10KTL-M1', '0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|30:SUN2000-50KTL|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|426:SUN2000-10KTL-M1', '0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|30:SUN2000-50KTL|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|426:SUN2000-10KTL-M1', '0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|30:SUN2000-50KTL|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|426:SUN2000-10KTL-M1', '0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|30:SUN2000-50KTL|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|426:SUN2000-10KTL-M1', '0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|30:SUN2000-50KTL|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|426:SUN2000-10KTL-M1'),
    (2003, 'Sun2000', 1, 'SN', 'SN', 7, 'N/A', 'N/A', '', '', 10, 10, 1, 1, 1, 32003, 40713, 30015, 'RO', 0, 0, 0, 1, 'SN', 'SN', 'SN', 'SN', 'SN', 'SN', '', '', '', '', '', '', '', ''),
    (2004, 'Sun2000', 1, 'PN', 'PN', 7, 'N/A', 'N/A', '', '', 10, 10, 1, 1, 1, 32153, 32153, 30025, 'RO', 0, 0, 0, 1, 'PN', 'PN', 'PN', 'PN', 'PN', 'PN', '', '', '', '', '', '', '', ''),
    (2028, 'Sun2000', 1, 'Software version', 'Software version', 7, 'N/A', 'N/A', '', '', 15, 15, 1, 1, 1, 32028, 40819, 30035, 'RO', 0, 0, 0, 1, 'Software version', 'Software version', 'Software version', 'Software version', 'Software version', 'Software version', '', '', '', '', '', '', '', ''),
    (2423, 'Sun2000', 1, 'BMS version', 'BMS version', 7, 'N/A', 'N/A', '', '', 15, 15, 1, 1, 1, 33126, 33126, 33126, 'RO', 0, 0, 0, 1, 'BMS version', 'BMS version', 'BMS version', 'BMS version', 'BMS version', 'BMS version', '', '', '', '', '', '', '', ''),
    (12537, 'Sun2000', 1, 'Software version', 'Software version', 7, 'N/A', 'N/A', '', '', 15, 15, 1, 1, 1, 32028, 40819, 30035, 'RO', 0, 0, 0, 1, 'Software version', 'Software version', 'Software version', 'Software version', 'Software version', 'Software version', '', '', '', '', '', '', '', ''),
    (12527, 'Sun2000', 1, 'Software version', 'Software version', 7, 'N/A', 'N/A', '', '', 15, 15, 1, 1, 1, 30035, 30035, 30035, 'RO', 0, 0, 0, 1, 'Software version', 'Software version', 'Software version', 'Software version', 'Software version', 'Software version', '', '', '', '', '', '', '', ''),
    (14014, 'Sun2000', 1, 'Device status', 'Device status', 1, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 32287, 40939, 32089, 'RO', 0, 0, 0, 1, 'Device status', 'Device status', 'Device status', 'Device status', 'Device status', 'Device status', '', '', '', '', '', '', '', ''),
    (10199, 'Sun2000', 1, 'Start spot check', 'Start spot check', 1, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 42490, 41690, 42490, 'WO', 0, 0, 0, 1, 'Start spot check', 'Start spot check', 'Start spot check', 'Start spot check', 'Start spot check', 'Start spot check', '', '', '', '', '', '', '', ''),
    (32089, 'Sun2000', 1, 'Running status', 'Running status', 1, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 32287, 40939, 32089, 'RO', 0, 0, 0, 1, 'Running status', 'Running status', 'Running status', 'Running status', 'Running status', 'Running status', '', '', '', '', '', '', '', ''),
    (32078, 'Sun2000', 1, 'Active power', 'Active power', 4, 'kW', 'kW', '', '', 2, 2, 1000, 1000, 1000, 32288, 40941, 32078, 'RO', 0, 0, 0, 1, 'Active power', 'Active power', 'Active power', 'Active power', 'Active power', 'Active power', '', '', '', '', '', '', '', ''),
    (32068, 'Sun2000', 1, 'Grid voltage', 'Grid voltage', 1, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32068, 32068, 32068, 'RO', 0, 0, 0, 1, 'Grid voltage', 'Grid voltage', 'Grid voltage', 'Grid voltage', 'Grid voltage', 'Grid voltage', '', '', '', '', '', '', '', ''),
    (32083, 'Sun2000', 1, 'Grid current', 'Grid current', 4, 'A', 'A', '', '', 2, 2, 1000, 1000, 1000, 32083, 32083, 32083, 'RO', 0, 0, 0, 1, 'Grid current', 'Grid current', 'Grid current', 'Grid current', 'Grid current', 'Grid current', '', '', '', '', '', '', '', ''),
    (32114, 'Sun2000', 1, 'Daily energy yield', 'Daily energy yield', 2, 'kWh', 'kWh', '', '', 2, 2, 100, 100, 100, 32300, 32300, 32114, 'RO', 0, 0, 0, 1, 'Daily energy yield', 'Daily energy yield', 'Daily energy yield', 'Daily energy yield', 'Daily energy yield', 'Daily energy yield', '', '', '', '', '', '', '', ''),
    (32106, 'Sun2000', 1, 'Total energy yield', 'Total energy yield', 2, 'kWh', 'kWh', '', '', 2, 2, 100, 100, 100, 32306, 32306, 32106, 'RO', 0, 0, 0, 1, 'Total energy yield', 'Total energy yield', 'Total energy yield', 'Total energy yield', 'Total energy yield', 'Total energy yield', '', '', '', '', '', '', '', ''),
    (60100, 'Sun2000', 1, 'PV1 voltage', 'PV1 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32600, 41500, 32700, 'RO', 0, 0, 0, 1, 'PV1 voltage', 'PV1 voltage', 'PV1 voltage', 'PV1 voltage', 'PV1 voltage', 'PV1 voltage', '', '', '', '', '', '', '', ''),
    (60101, 'Sun2000', 1, 'PV1 current', 'PV1 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32601, 41501, 32701, 'RO', 0, 0, 0, 1, 'PV1 current', 'PV1 current', 'PV1 current', 'PV1 current', 'PV1 current', 'PV1 current', '', '', '', '', '', '', '', ''),
    (60102, 'Sun2000', 1, 'PV2 voltage', 'PV2 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32602, 41502, 32702, 'RO', 0, 0, 0, 1, 'PV2 voltage', 'PV2 voltage', 'PV2 voltage', 'PV2 voltage', 'PV2 voltage', 'PV2 voltage', '', '', '', '', '', '', '', ''),
    (60103, 'Sun2000', 1, 'PV2 current', 'PV2 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32603, 41503, 32703, 'RO', 0, 0, 0, 1, 'PV2 current', 'PV2 current', 'PV2 current', 'PV2 current', 'PV2 current', 'PV2 current', '', '', '', '', '', '', '', ''),
    (60104, 'Sun2000', 1, 'PV3 voltage', 'PV3 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32604, 41504, 32704, 'RO', 0, 0, 0, 1, 'PV3 voltage', 'PV3 voltage', 'PV3 voltage', 'PV3 voltage', 'PV3 voltage', 'PV3 voltage', '', '', '', '', '', '', '', ''),
    (60105, 'Sun2000', 1, 'PV3 current', 'PV3 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32605, 41505, 32705, 'RO', 0, 0, 0, 1, 'PV3 current', 'PV3 current', 'PV3 current', 'PV3 current', 'PV3 current', 'PV3 current', '', '', '', '', '', '', '', ''),
    (60106, 'Sun2000', 1, 'PV4 voltage', 'PV4 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32606, 41506, 32706, 'RO', 0, 0, 0, 1, 'PV4 voltage', 'PV4 voltage', 'PV4 voltage', 'PV4 voltage', 'PV4 voltage', 'PV4 voltage', '', '', '', '', '', '', '', ''),
    (60107, 'Sun2000', 1, 'PV4 current', 'PV4 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32607, 41507, 32707, 'RO', 0, 0, 0, 1, 'PV4 current', 'PV4 current', 'PV4 current', 'PV4 current', 'PV4 current', 'PV4 current', '', '', '', '', '', '', '', ''),
    (60108, 'Sun2000', 1, 'PV5 voltage', 'PV5 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32608, 41508, 32708, 'RO', 0, 0, 0, 1, 'PV5 voltage', 'PV5 voltage', 'PV5 voltage', 'PV5 voltage', 'PV5 voltage', 'PV5 voltage', '', '', '', '', '', '', '', ''),
    (60109, 'Sun2000', 1, 'PV5 current', 'PV5 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32609, 41509, 32709, 'RO', 0, 0, 0, 1, 'PV5 current', 'PV5 current', 'PV5 current', 'PV5 current', 'PV5 current', 'PV5 current', '', '', '', '', '', '', '', ''),
    (60110, 'Sun2000', 1, 'PV6 voltage', 'PV6 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32610, 41510, 32710, 'RO', 0, 0, 0, 1, 'PV6 voltage', 'PV6 voltage', 'PV6 voltage', 'PV6 voltage', 'PV6 voltage', 'PV6 voltage', '', '', '', '', '', '', '', ''),
    (60111, 'Sun2000', 1, 'PV6 current', 'PV6 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32611, 41511, 32711, 'RO', 0, 0, 0, 1, 'PV6 current', 'PV6 current', 'PV6 current', 'PV6 current', 'PV6 current', 'PV6 current', '', '', '', '', '', '', '', ''),
    (60112, 'Sun2000', 1, 'PV7 voltage', 'PV7 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32612, 41512, 32712, 'RO', 0, 0, 0, 1, 'PV7 voltage', 'PV7 voltage', 'PV7 voltage', 'PV7 voltage', 'PV7 voltage', 'PV7 voltage', '', '', '', '', '', '', '', ''),
    (60113, 'Sun2000', 1, 'PV7 current', 'PV7 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32613, 41513, 32713, 'RO', 0, 0, 0, 1, 'PV7 current', 'PV7 current', 'PV7 current', 'PV7 current', 'PV7 current', 'PV7 current', '', '', '', '', '', '', '', ''),
    (60114, 'Sun2000', 1, 'PV8 voltage', 'PV8 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32614, 41514, 32714, 'RO', 0, 0, 0, 1, 'PV8 voltage', 'PV8 voltage', 'PV8 voltage', 'PV8 voltage', 'PV8 voltage', 'PV8 voltage', '', '', '', '', '', '', '', ''),
    (60115, 'Sun2000', 1, 'PV8 current', 'PV8 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32615, 41515, 32715, 'RO', 0, 0, 0, 1, 'PV8 current', 'PV8 current', 'PV8 current', 'PV8 current', 'PV8 current', 'PV8 current', '', '', '', '', '', '', '', ''),
    (12072, 'Sun8000Setting', 1, 'Grid code', 'Grid code', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42072, 40002, 42072, 'RW', 0, 0, 0, 1, 'Grid code', 'Grid code', 'Grid code', 'Grid code', 'Grid code', 'Grid code', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA', '0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|5:VDE 0126-1-1-BU|13:CEI0-21|15:RD1699/661|19:AS4777|20:IEC61727|37:Japan standards(50Hz)|38:Japan standards(60Hz)|47:KOREA'),
    (12291, 'Sun8000Setting', 1, 'Time zone', 'Time zone', 5, 'min', 'min', '', '0', 1, 1, 1, 1, 1, 42404, 41604, 42404, 'RW', 0, 0, 0, 1, 'Time zone', 'Time zone', 'Time zone', 'Time zone', 'Time zone', 'Time zone', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00', '-720:UTC-12:00|-660:UTC-11:00|-600:UTC-10:00|-540:UTC-09:00|-480:UTC-08:00|-420:UTC-07:00|-360:UTC-06:00|-300:UTC-05:00|-240:UTC-04:00|-180:UTC-03:00|-120:UTC-02:00|-60:UTC-01:00|0:UTC+00:00|60:UTC+01:00|120:UTC+02:00|180:UTC+03:00|240:UTC+04:00|300:UTC+05:00|360:UTC+06:00|420:UTC+07:00|480:UTC+08:00|540:UTC+09:00|600:UTC+10:00|660:UTC+11:00|720:UTC+12:00|780:UTC+13:00|840:UTC+14:00'),
    (14015, 'Sun8000', 1, 'Running status', 'Running status', 1, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 32287, 40939, 32287, 'RO', 0, 0, 0, 1, 'Running status', 'Running status', 'Running status', 'Running status', 'Running status', 'Running status', '', '', '', '', '', '', '', ''),
    (60100, 'Sun8000', 1, 'PV1 voltage', 'PV1 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32600, 41500, 32600, 'RO', 0, 0, 0, 1, 'PV1 voltage', 'PV1 voltage', 'PV1 voltage', 'PV1 voltage', 'PV1 voltage', 'PV1 voltage', '', '', '', '', '', '', '', ''),
    (60101, 'Sun8000', 1, 'PV1 current', 'PV1 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32601, 41501, 32601, 'RO', 0, 0, 0, 1, 'PV1 current', 'PV1 current', 'PV1 current', 'PV1 current', 'PV1 current', 'PV1 current', '', '', '', '', '', '', '', ''),
    (60102, 'Sun8000', 1, 'PV2 voltage', 'PV2 voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 32602, 41502, 32602, 'RO', 0, 0, 0, 1, 'PV2 voltage', 'PV2 voltage', 'PV2 voltage', 'PV2 voltage', 'PV2 voltage', 'PV2 voltage', '', '', '', '', '', '', '', ''),
    (60103, 'Sun8000', 1, 'PV2 current', 'PV2 current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 32603, 41503, 32603, 'RO', 0, 0, 0, 1, 'PV2 current', 'PV2 current', 'PV2 current', 'PV2 current', 'PV2 current', 'PV2 current', '', '', '', '', '', '', '', '');

-- SmartLogger (the settings adapter knows the IP rows by their ids 6008 to 6010, and 6020/6021
-- as a start and end pair: ui/smartlogger/adapter/SettingAdapter, ParamSetDialog; the wired
-- network's addresses are written part by part to 41161, 41163, 41165: AttrRangeService
-- fetchRegisterValue). The code gives more ids a meaning: 6085 the time zone ("~" entries) and
-- 6086 the daylight saving switch that follows it; 6087 the clock, which AttrRangeService splits
-- into a date and a time row; 6092 a text (the text dialog); 6089, 6090, 6073 and 6113 minutes
-- of the day. The plant's name, price and CO2 factor take ids that mean nothing else.
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (6085, 'SmartLogger', 1, 'Time zone', 'Time zone', 5, 'N/A', 'N/A', '', '12', 1, 1, 1, 1, 1, 41700, 41700, 41700, 'RW', 0, 0, 0, 1, 'Time zone', 'Time zone', 'Time zone', 'Time zone', 'Time zone', 'Time zone', '0~UTC-12:00|1~UTC-11:00|2~UTC-10:00|3~UTC-09:00|4~UTC-08:00|5~UTC-07:00|6~UTC-06:00|7~UTC-05:00|8~UTC-04:00|9~UTC-03:00|10~UTC-02:00|11~UTC-01:00|12~UTC+00:00|13~UTC+01:00|14~UTC+02:00|15~UTC+03:00|16~UTC+04:00|17~UTC+05:00|18~UTC+06:00|19~UTC+07:00|20~UTC+08:00|21~UTC+09:00|22~UTC+10:00|23~UTC+11:00|24~UTC+12:00|25~UTC+13:00', '0~UTC-12:00|1~UTC-11:00|2~UTC-10:00|3~UTC-09:00|4~UTC-08:00|5~UTC-07:00|6~UTC-06:00|7~UTC-05:00|8~UTC-04:00|9~UTC-03:00|10~UTC-02:00|11~UTC-01:00|12~UTC+00:00|13~UTC+01:00|14~UTC+02:00|15~UTC+03:00|16~UTC+04:00|17~UTC+05:00|18~UTC+06:00|19~UTC+07:00|20~UTC+08:00|21~UTC+09:00|22~UTC+10:00|23~UTC+11:00|24~UTC+12:00|25~UTC+13:00', '0~UTC-12:00|1~UTC-11:00|2~UTC-10:00|3~UTC-09:00|4~UTC-08:00|5~UTC-07:00|6~UTC-06:00|7~UTC-05:00|8~UTC-04:00|9~UTC-03:00|10~UTC-02:00|11~UTC-01:00|12~UTC+00:00|13~UTC+01:00|14~UTC+02:00|15~UTC+03:00|16~UTC+04:00|17~UTC+05:00|18~UTC+06:00|19~UTC+07:00|20~UTC+08:00|21~UTC+09:00|22~UTC+10:00|23~UTC+11:00|24~UTC+12:00|25~UTC+13:00', '0~UTC-12:00|1~UTC-11:00|2~UTC-10:00|3~UTC-09:00|4~UTC-08:00|5~UTC-07:00|6~UTC-06:00|7~UTC-05:00|8~UTC-04:00|9~UTC-03:00|10~UTC-02:00|11~UTC-01:00|12~UTC+00:00|13~UTC+01:00|14~UTC+02:00|15~UTC+03:00|16~UTC+04:00|17~UTC+05:00|18~UTC+06:00|19~UTC+07:00|20~UTC+08:00|21~UTC+09:00|22~UTC+10:00|23~UTC+11:00|24~UTC+12:00|25~UTC+13:00', '0~UTC-12:00|1~UTC-11:00|2~UTC-10:00|3~UTC-09:00|4~UTC-08:00|5~UTC-07:00|6~UTC-06:00|7~UTC-05:00|8~UTC-04:00|9~UTC-03:00|10~UTC-02:00|11~UTC-01:00|12~UTC+00:00|13~UTC+01:00|14~UTC+02:00|15~UTC+03:00|16~UTC+04:00|17~UTC+05:00|18~UTC+06:00|19~UTC+07:00|20~UTC+08:00|21~UTC+09:00|22~UTC+10:00|23~UTC+11:00|24~UTC+12:00|25~UTC+13:00', '0~UTC-12:00|1~UTC-11:00|2~UTC-10:00|3~UTC-09:00|4~UTC-08:00|5~UTC-07:00|6~UTC-06:00|7~UTC-05:00|8~UTC-04:00|9~UTC-03:00|10~UTC-02:00|11~UTC-01:00|12~UTC+00:00|13~UTC+01:00|14~UTC+02:00|15~UTC+03:00|16~UTC+04:00|17~UTC+05:00|18~UTC+06:00|19~UTC+07:00|20~UTC+08:00|21~UTC+09:00|22~UTC+10:00|23~UTC+11:00|24~UTC+12:00|25~UTC+13:00', '0~UTC-12:00|1~UTC-11:00|2~UTC-10:00|3~UTC-09:00|4~UTC-08:00|5~UTC-07:00|6~UTC-06:00|7~UTC-05:00|8~UTC-04:00|9~UTC-03:00|10~UTC-02:00|11~UTC-01:00|12~UTC+00:00|13~UTC+01:00|14~UTC+02:00|15~UTC+03:00|16~UTC+04:00|17~UTC+05:00|18~UTC+06:00|19~UTC+07:00|20~UTC+08:00|21~UTC+09:00|22~UTC+10:00|23~UTC+11:00|24~UTC+12:00|25~UTC+13:00', '0~UTC-12:00|1~UTC-11:00|2~UTC-10:00|3~UTC-09:00|4~UTC-08:00|5~UTC-07:00|6~UTC-06:00|7~UTC-05:00|8~UTC-04:00|9~UTC-03:00|10~UTC-02:00|11~UTC-01:00|12~UTC+00:00|13~UTC+01:00|14~UTC+02:00|15~UTC+03:00|16~UTC+04:00|17~UTC+05:00|18~UTC+06:00|19~UTC+07:00|20~UTC+08:00|21~UTC+09:00|22~UTC+10:00|23~UTC+11:00|24~UTC+12:00|25~UTC+13:00'),
    (6086, 'SmartLogger', 1, 'Daylight saving time', 'Daylight saving time', 9, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 41701, 41701, 41701, 'RW', 0, 0, 0, 1, 'Daylight saving time', 'Daylight saving time', 'Daylight saving time', 'Daylight saving time', 'Daylight saving time', 'Daylight saving time', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (6087, 'SmartLogger', 1, 'System time', 'System time', 2, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 40000, 40000, 40000, 'RW', 0, 0, 0, 1, 'System time', 'System time', 'System time', 'System time', 'System time', 'System time', '', '', '', '', '', '', '', ''),
    (6092, 'SmartLogger', 1, 'Plant name', 'Plant name', 12, 'N/A', 'N/A', '', '', 30, 30, 1, 1, 1, 41000, 41000, 41000, 'RW', 0, 0, 0, 1, 'Plant name', 'Plant name', 'Plant name', 'Plant name', 'Plant name', 'Plant name', '', '', '', '', '', '', '', ''),
    (6088, 'SmartLogger', 1, 'Currency', 'Currency', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 41120, 41120, 41120, 'RW', 0, 0, 0, 1, 'Currency', 'Currency', 'Currency', 'Currency', 'Currency', 'Currency', '0:EUR|1:GBP|2:USD|3:CNY|4:JPY', '0:EUR|1:GBP|2:USD|3:CNY|4:JPY', '0:EUR|1:GBP|2:USD|3:CNY|4:JPY', '0:EUR|1:GBP|2:USD|3:CNY|4:JPY', '0:EUR|1:GBP|2:USD|3:CNY|4:JPY', '0:EUR|1:GBP|2:USD|3:CNY|4:JPY', '0:EUR|1:GBP|2:USD|3:CNY|4:JPY', '0:EUR|1:GBP|2:USD|3:CNY|4:JPY'),
    (6091, 'SmartLogger', 1, 'Electricity price', 'Electricity price', 2, '/kWh', '/kWh', '[0,100]', '', 2, 2, 1000, 1000, 1000, 41121, 41121, 41121, 'RW', 0, 0, 0, 1, 'Electricity price', 'Electricity price', 'Electricity price', 'Electricity price', 'Electricity price', 'Electricity price', '', '', '', '', '', '', '', ''),
    (6099, 'SmartLogger', 1, 'CO2 emission reduction factor', 'CO2 emission reduction factor', 2, 'kg/kWh', 'kg/kWh', '[0,10]', '0.997', 2, 2, 1000, 1000, 1000, 41151, 41151, 41151, 'RW', 0, 0, 0, 1, 'CO2 emission reduction factor', 'CO2 emission reduction factor', 'CO2 emission reduction factor', 'CO2 emission reduction factor', 'CO2 emission reduction factor', 'CO2 emission reduction factor', '', '', '', '', '', '', '', ''),
    (6008, 'SmartLogger', 1, 'IP address', 'IP address', 11, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 41161, 41161, 41161, 'RW', 0, 0, 0, 1, 'IP address', 'IP address', 'IP address', 'IP address', 'IP address', 'IP address', '', '', '', '', '', '', '', ''),
    (6009, 'SmartLogger', 1, 'Subnet mask', 'Subnet mask', 11, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 41163, 41163, 41163, 'RW', 0, 0, 0, 1, 'Subnet mask', 'Subnet mask', 'Subnet mask', 'Subnet mask', 'Subnet mask', 'Subnet mask', '', '', '', '', '', '', '', ''),
    (6010, 'SmartLogger', 1, 'Default gateway', 'Default gateway', 11, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 41165, 41165, 41165, 'RW', 0, 0, 0, 1, 'Default gateway', 'Default gateway', 'Default gateway', 'Default gateway', 'Default gateway', 'Default gateway', '', '', '', '', '', '', '', ''),
    (6030, 'SmartLogger', 1, 'Baud rate', 'Baud rate', 5, 'N/A', 'N/A', '', '1', 1, 1, 1, 1, 1, 41708, 41708, 41708, 'RW', 0, 0, 0, 1, 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200'),
    (6031, 'SmartLogger', 1, 'Protocol', 'Protocol', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 41709, 41709, 41709, 'RW', 0, 0, 0, 1, 'Protocol', 'Protocol', 'Protocol', 'Protocol', 'Protocol', 'Protocol', '0:Modbus-RTU|1:DL/T645', '0:Modbus-RTU|1:DL/T645', '0:Modbus-RTU|1:DL/T645', '0:Modbus-RTU|1:DL/T645', '0:Modbus-RTU|1:DL/T645', '0:Modbus-RTU|1:DL/T645', '0:Modbus-RTU|1:DL/T645', '0:Modbus-RTU|1:DL/T645'),
    (6055, 'SmartLogger', 1, 'RS485 port use', 'RS485 port use', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 41730, 41730, 41730, 'RW', 0, 0, 0, 1, 'RS485 port use', 'RS485 port use', 'RS485 port use', 'RS485 port use', 'RS485 port use', 'RS485 port use', '0:No|1:RS485-1|2:RS485-2|3:RS485-3|4:RS485-4|5:RS485-5', '0:No|1:RS485-1|2:RS485-2|3:RS485-3|4:RS485-4|5:RS485-5', '0:No|1:RS485-1|2:RS485-2|3:RS485-3|4:RS485-4|5:RS485-5', '0:No|1:RS485-1|2:RS485-2|3:RS485-3|4:RS485-4|5:RS485-5', '0:No|1:RS485-1|2:RS485-2|3:RS485-3|4:RS485-4|5:RS485-5', '0:No|1:RS485-1|2:RS485-2|3:RS485-3|4:RS485-4|5:RS485-5', '0:No|1:RS485-1|2:RS485-2|3:RS485-3|4:RS485-4|5:RS485-5', '0:No|1:RS485-1|2:RS485-2|3:RS485-3|4:RS485-4|5:RS485-5'),
    (6011, 'SmartLogger', 1, 'Modbus TCP port', 'Modbus TCP port', 1, 'N/A', 'N/A', '[0,65535]', '502', 1, 1, 1, 1, 1, 41710, 41710, 41710, 'RW', 0, 0, 0, 1, 'Modbus TCP port', 'Modbus TCP port', 'Modbus TCP port', 'Modbus TCP port', 'Modbus TCP port', 'Modbus TCP port', '', '', '', '', '', '', '', ''),
    (6012, 'SmartLogger', 1, 'Remote control', 'Remote control', 9, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 41711, 41711, 41711, 'RW', 0, 0, 0, 1, 'Remote control', 'Remote control', 'Remote control', 'Remote control', 'Remote control', 'Remote control', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (6040, 'SmartLogger', 1, 'DI1 function', 'DI1 function', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 41712, 41712, 41712, 'RW', 0, 0, 0, 1, 'DI1 function', 'DI1 function', 'DI1 function', 'DI1 function', 'DI1 function', 'DI1 function', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown', '0:None|1:Active power scheduling|2:Remote shutdown'),
    (6050, 'SmartLogger', 1, 'Log storage path', 'Log storage path', 12, 'N/A', 'N/A', '', '', 10, 10, 1, 1, 1, 41713, 41713, 41713, 'RW', 0, 0, 0, 1, 'Log storage path', 'Log storage path', 'Log storage path', 'Log storage path', 'Log storage path', 'Log storage path', '', '', '', '', '', '', '', ''),
    (6060, 'SmartLogger', 1, 'IEC103 device address', 'IEC103 device address', 1, 'N/A', 'N/A', '[0,255]', '', 1, 1, 1, 1, 1, 41723, 41723, 41723, 'RW', 0, 0, 0, 1, 'IEC103 device address', 'IEC103 device address', 'IEC103 device address', 'IEC103 device address', 'IEC103 device address', 'IEC103 device address', '', '', '', '', '', '', '', ''),
    (6061, 'SmartLogger', 1, 'IEC104 link port', 'IEC104 link port', 1, 'N/A', 'N/A', '[0,65535]', '2404', 1, 1, 1, 1, 1, 41724, 41724, 41724, 'RW', 0, 0, 0, 1, 'IEC104 link port', 'IEC104 link port', 'IEC104 link port', 'IEC104 link port', 'IEC104 link port', 'IEC104 link port', '', '', '', '', '', '', '', ''),
    (6096, 'SmartLogger', 1, 'Forwarding table', 'Forwarding table', 13, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 41725, 41725, 41725, 'RW', 0, 0, 0, 1, 'Forwarding table', 'Forwarding table', 'Forwarding table', 'Forwarding table', 'Forwarding table', 'Forwarding table', '', '', '', '', '', '', '', ''),
    (6097, 'SmartLogger', 1, 'Custom device', 'Custom device', 13, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 41726, 41726, 41726, 'RW', 0, 0, 0, 1, 'Custom device', 'Custom device', 'Custom device', 'Custom device', 'Custom device', 'Custom device', '', '', '', '', '', '', '', ''),
    (12605, 'SmartLogger', 1, 'Northbound forwarding', 'Northbound forwarding', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 41727, 41727, 41727, 'RW', 0, 0, 0, 1, 'Northbound forwarding', 'Northbound forwarding', 'Northbound forwarding', 'Northbound forwarding', 'Northbound forwarding', 'Northbound forwarding', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12606, 'SmartLogger', 1, 'Southbound forwarding', 'Southbound forwarding', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 41728, 41728, 41728, 'RW', 0, 0, 0, 1, 'Southbound forwarding', 'Southbound forwarding', 'Southbound forwarding', 'Southbound forwarding', 'Southbound forwarding', 'Southbound forwarding', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (6100, 'SmartLogger', 1, 'Remote shutdown', 'Remote shutdown', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 41729, 41729, 41729, 'RW', 0, 1, 1, 0, 'Remote shutdown', 'Remote shutdown', 'Remote shutdown', 'Remote shutdown', 'Remote shutdown', 'Remote shutdown', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable');

-- PID, PLC, meter, EMI and STS
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (7101, 'PID', 1, 'PID output', 'PID output', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 35100, 35100, 35100, 'RW', 0, 0, 0, 1, 'PID output', 'PID output', 'PID output', 'PID output', 'PID output', 'PID output', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (7102, 'PID', 1, 'Compensation voltage', 'Compensation voltage', 1, 'V', 'V', '[0,500]', '', 1, 1, 10, 10, 10, 35101, 35101, 35101, 'RW', 0, 0, 0, 1, 'Compensation voltage', 'Compensation voltage', 'Compensation voltage', 'Compensation voltage', 'Compensation voltage', 'Compensation voltage', '', '', '', '', '', '', '', ''),
    (7101, 'PIDV2', 1, 'PID output', 'PID output', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 35100, 35100, 35100, 'RW', 0, 0, 0, 1, 'PID output', 'PID output', 'PID output', 'PID output', 'PID output', 'PID output', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (7102, 'PIDV2', 1, 'Compensation voltage', 'Compensation voltage', 1, 'V', 'V', '[0,500]', '', 1, 1, 10, 10, 10, 35101, 35101, 35101, 'RW', 0, 0, 0, 1, 'Compensation voltage', 'Compensation voltage', 'Compensation voltage', 'Compensation voltage', 'Compensation voltage', 'Compensation voltage', '', '', '', '', '', '', '', ''),
    (7201, 'PLC', 1, 'Networking mode', 'Networking mode', 5, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 33200, 33200, 33200, 'RW', 0, 0, 0, 1, 'Networking mode', 'Networking mode', 'Networking mode', 'Networking mode', 'Networking mode', 'Networking mode', '0:Automatic|1:Manual', '0:Automatic|1:Manual', '0:Automatic|1:Manual', '0:Automatic|1:Manual', '0:Automatic|1:Manual', '0:Automatic|1:Manual', '0:Automatic|1:Manual', '0:Automatic|1:Manual'),
    (7202, 'PLC', 1, 'Frequency band', 'Frequency band', 5, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 33201, 33201, 33201, 'RW', 0, 0, 0, 1, 'Frequency band', 'Frequency band', 'Frequency band', 'Frequency band', 'Frequency band', 'Frequency band', '0:Band 1|1:Band 2', '0:Band 1|1:Band 2', '0:Band 1|1:Band 2', '0:Band 1|1:Band 2', '0:Band 1|1:Band 2', '0:Band 1|1:Band 2', '0:Band 1|1:Band 2', '0:Band 1|1:Band 2'),
    (7301, 'Meter', 1, 'Meter address', 'Meter address', 1, 'N/A', 'N/A', '[1,247]', '1', 1, 1, 1, 1, 1, 40100, 40100, 40100, 'RW', 0, 0, 0, 1, 'Meter address', 'Meter address', 'Meter address', 'Meter address', 'Meter address', 'Meter address', '', '', '', '', '', '', '', ''),
    (7302, 'Meter', 1, 'Current transformer ratio', 'Current transformer ratio', 1, 'N/A', 'N/A', '[1,10000]', '1', 1, 1, 1, 1, 1, 40101, 40101, 40101, 'RW', 0, 0, 0, 1, 'Current transformer ratio', 'Current transformer ratio', 'Current transformer ratio', 'Current transformer ratio', 'Current transformer ratio', 'Current transformer ratio', '', '', '', '', '', '', '', ''),
    (7401, 'EMISetting', 1, 'Irradiance sensor offset', 'Irradiance sensor offset', 3, 'W/m2', 'W/m2', '[-100,100]', '', 1, 1, 1, 1, 1, 40200, 40200, 40200, 'RW', 0, 0, 0, 1, 'Irradiance sensor offset', 'Irradiance sensor offset', 'Irradiance sensor offset', 'Irradiance sensor offset', 'Irradiance sensor offset', 'Irradiance sensor offset', '', '', '', '', '', '', '', ''),
    (7402, 'EMISetting', 1, 'Temperature sensor offset', 'Temperature sensor offset', 3, 'degC', 'degC', '[-10,10]', '', 1, 1, 10, 10, 10, 40201, 40201, 40201, 'RW', 0, 0, 0, 1, 'Temperature sensor offset', 'Temperature sensor offset', 'Temperature sensor offset', 'Temperature sensor offset', 'Temperature sensor offset', 'Temperature sensor offset', '', '', '', '', '', '', '', ''),
    (7501, 'StsSetting', 1, 'Oil temperature alarm', 'Oil temperature alarm', 1, 'degC', 'degC', '[0,150]', '', 1, 1, 1, 1, 1, 40300, 40300, 40300, 'RW', 0, 0, 0, 1, 'Oil temperature alarm', 'Oil temperature alarm', 'Oil temperature alarm', 'Oil temperature alarm', 'Oil temperature alarm', 'Oil temperature alarm', '', '', '', '', '', '', '', ''),
    (7502, 'StsSetting', 1, 'Winding temperature alarm', 'Winding temperature alarm', 1, 'degC', 'degC', '[0,200]', '', 1, 1, 1, 1, 1, 40301, 40301, 40301, 'RW', 0, 0, 0, 1, 'Winding temperature alarm', 'Winding temperature alarm', 'Winding temperature alarm', 'Winding temperature alarm', 'Winding temperature alarm', 'Winding temperature alarm', '', '', '', '', '', '', '', ''),
    (7601, 'meter', 1, 'Phase A voltage', 'Phase A voltage', 3, 'V', 'V', '', '', 1, 1, 100, 100, 100, 37101, 37101, 37101, 'RO', 0, 0, 0, 1, 'Phase A voltage', 'Phase A voltage', 'Phase A voltage', 'Phase A voltage', 'Phase A voltage', 'Phase A voltage', '', '', '', '', '', '', '', ''),
    (7602, 'meter', 1, 'Phase A current', 'Phase A current', 3, 'A', 'A', '', '', 1, 1, 100, 100, 100, 37103, 37103, 37103, 'RO', 0, 0, 0, 1, 'Phase A current', 'Phase A current', 'Phase A current', 'Phase A current', 'Phase A current', 'Phase A current', '', '', '', '', '', '', '', ''),
    (7603, 'meter', 1, 'Active power', 'Active power', 4, 'kW', 'kW', '', '', 2, 2, 1000, 1000, 1000, 37105, 37105, 37105, 'RO', 0, 0, 0, 1, 'Active power', 'Active power', 'Active power', 'Active power', 'Active power', 'Active power', '', '', '', '', '', '', '', ''),
    (7604, 'meter', 1, 'Total energy', 'Total energy', 4, 'kWh', 'kWh', '', '', 2, 2, 100, 100, 100, 37107, 37107, 37107, 'RO', 0, 0, 0, 1, 'Total energy', 'Total energy', 'Total energy', 'Total energy', 'Total energy', 'Total energy', '', '', '', '', '', '', '', ''),
    (7701, 'PID', 1, 'Output voltage', 'Output voltage', 3, 'V', 'V', '', '', 1, 1, 10, 10, 10, 35067, 35067, 35067, 'RO', 0, 0, 0, 1, 'Output voltage', 'Output voltage', 'Output voltage', 'Output voltage', 'Output voltage', 'Output voltage', '', '', '', '', '', '', '', '');

-- Inverter date and time (SettingAdapter shows attribute 10000 as a date row and a time row)
-- and its IP settings (12009/12011/12013 edited together, 21007 alone).
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (10000, 'Sun2000', 1, 'Date and time', 'Date and time', 2, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 40000, 40000, 40000, 'RW', 0, 0, 0, 1, 'Date and time', 'Date and time', 'Date and time', 'Date and time', 'Date and time', 'Date and time', '', '', '', '', '', '', '', ''),
    (12009, 'Sun2000', 1, 'IP address', 'IP address', 11, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 42009, 42009, 42009, 'RW', 0, 0, 0, 1, 'IP address', 'IP address', 'IP address', 'IP address', 'IP address', 'IP address', '', '', '', '', '', '', '', ''),
    (12011, 'Sun2000', 1, 'Subnet mask', 'Subnet mask', 11, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 42011, 42011, 42011, 'RW', 0, 0, 0, 1, 'Subnet mask', 'Subnet mask', 'Subnet mask', 'Subnet mask', 'Subnet mask', 'Subnet mask', '', '', '', '', '', '', '', ''),
    (12013, 'Sun2000', 1, 'Default gateway', 'Default gateway', 11, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 42013, 42013, 42013, 'RW', 0, 0, 0, 1, 'Default gateway', 'Default gateway', 'Default gateway', 'Default gateway', 'Default gateway', 'Default gateway', '', '', '', '', '', '', '', ''),
    (21007, 'Sun2000', 1, 'Management system IP', 'Management system IP', 11, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 43204, 43204, 43204, 'RW', 0, 0, 0, 1, 'Management system IP', 'Management system IP', 'Management system IP', 'Management system IP', 'Management system IP', 'Management system IP', '', '', '', '', '', '', '', '');

-- Settings groups: one row per attribute and group; isQuickPara = 1 puts it in quick setting.
-- The communication menu (CommParamActivity) opens groups 3 (RS485-1), 74 (RS485-2), 54 (PLC),
-- 52 (Ethernet), 53 (management system), 106 (4G), 107 (dongle) and 111 (WLAN), so those ids hold
-- what the menu's rows name. The meter's running data (AmmeterStatusMonitorActivity) stands in a
-- group of its own without a tbl_GroupInfo name: the inverter's running information lists every
-- named real-time group.
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (12291, 1, 5, 1, 1),
    (12500, 1, 5, 2, 0),
    (12801, 1, 5, 3, 0),
    (10000, 1, 5, 4, 0),
    (12072, 1, 1, 1, 1),
    (12073, 1, 1, 2, 0),
    (12080, 1, 1, 3, 0),
    (12076, 1, 1, 4, 0),
    (12826, 1, 1, 5, 0),
    (12063, 1, 6, 1, 0),
    (12045, 1, 6, 2, 0),
    (12064, 1, 6, 3, 0),
    (12047, 1, 6, 4, 0),
    (14016, 1, 6, 5, 0),
    (14017, 1, 6, 6, 0),
    (14018, 1, 6, 7, 0),
    (14019, 1, 6, 8, 0),
    (12065, 1, 6, 9, 0),
    (12049, 1, 6, 10, 0),
    (12066, 1, 6, 11, 0),
    (12051, 1, 6, 12, 0),
    (14020, 1, 6, 13, 0),
    (14021, 1, 6, 14, 0),
    (14022, 1, 6, 15, 0),
    (14023, 1, 6, 16, 0),
    (12067, 1, 6, 17, 0),
    (12053, 1, 6, 18, 0),
    (12068, 1, 6, 19, 0),
    (12055, 1, 6, 20, 0),
    (12069, 1, 6, 21, 0),
    (12057, 1, 6, 22, 0),
    (12070, 1, 6, 23, 0),
    (12059, 1, 6, 24, 0),
    (12071, 1, 6, 25, 0),
    (12061, 1, 6, 26, 0),
    (12807, 1, 6, 27, 0),
    (12822, 1, 6, 28, 0),
    (12087, 1, 4, 1, 0),
    (12088, 1, 4, 2, 0),
    (12074, 1, 4, 3, 0),
    (12320, 1, 4, 4, 0),
    (12230, 1, 4, 5, 0),
    (12802, 1, 4, 6, 0),
    (12803, 1, 4, 7, 0),
    (12804, 1, 4, 8, 0),
    (12805, 1, 4, 9, 0),
    (12808, 1, 4, 10, 0),
    (12809, 1, 4, 11, 0),
    (12810, 1, 4, 12, 0),
    (12812, 1, 4, 13, 0),
    (12813, 1, 4, 14, 0),
    (12814, 1, 4, 15, 0),
    (12815, 1, 4, 16, 0),
    (12816, 1, 4, 17, 0),
    (12817, 1, 4, 18, 0),
    (12818, 1, 4, 19, 0),
    (12820, 1, 4, 20, 0),
    (12821, 1, 4, 21, 0),
    (12823, 1, 4, 22, 0),
    (12824, 1, 4, 23, 0),
    (12825, 1, 4, 24, 0),
    (12829, 1, 4, 25, 0),
    (12830, 1, 4, 26, 0),
    (12508, 1, 57, 1, 0),
    (10034, 1, 57, 2, 0),
    (10035, 1, 57, 3, 0),
    (12736, 1, 57, 4, 0),
    (12737, 1, 57, 5, 0),
    (12278, 1, 57, 6, 0),
    (12279, 1, 57, 7, 0),
    (12811, 1, 57, 8, 0),
    (12831, 1, 57, 9, 0),
    (12294, 1, 3, 1, 1),
    (12293, 1, 3, 2, 0),
    (12806, 1, 54, 1, 0),
    (12819, 1, 54, 2, 0),
    (12009, 1, 52, 1, 0),
    (12011, 1, 52, 2, 0),
    (12013, 1, 52, 3, 0),
    (21007, 1, 53, 1, 0),
    (6085, 1, 19, 1, 1),
    (6086, 1, 19, 2, 1),
    (6087, 1, 19, 3, 0),
    (6092, 1, 19, 4, 0),
    (6088, 1, 19, 5, 0),
    (6091, 1, 19, 6, 0),
    (6099, 1, 19, 7, 0),
    (6008, 1, 20, 1, 1),
    (6009, 1, 20, 2, 1),
    (6010, 1, 20, 3, 1),
    (6030, 1, 23, 1, 0),
    (6031, 1, 23, 2, 0),
    (6055, 1, 23, 3, 0),
    (6011, 1, 24, 1, 0),
    (6012, 1, 24, 2, 0),
    (6040, 1, 37, 1, 0),
    (6050, 1, 56, 1, 0),
    (6060, 1, 60, 1, 0),
    (6061, 1, 61, 1, 0),
    (6096, 1, 100, 1, 0),
    (6097, 1, 100, 2, 0),
    (12605, 1, 101, 1, 0),
    (12606, 1, 101, 2, 0),
    (6100, 1, 103, 1, 0),
    (7101, 1, 26, 1, 0),
    (7102, 1, 26, 2, 0),
    (7201, 1, 48, 1, 0),
    (7202, 1, 48, 2, 0),
    (7301, 1, 48, 1, 0),
    (7302, 1, 48, 2, 0),
    (7401, 1, 34, 1, 0),
    (7402, 1, 34, 2, 0),
    (7501, 1, 132, 1, 0),
    (7502, 1, 132, 2, 0),
    (7601, 1, 80, 1, 0),
    (7602, 1, 80, 2, 0),
    (7603, 1, 80, 3, 0),
    (7604, 1, 80, 4, 0);

-- Real-time groups. DeviceParamLoader links attributes to groups whatever their device type, so
-- each device type's attributes take numbers of their own, but for the PV strings: it tells a PV
-- row's string, voltage or current, by its place among the Sun2000's PV numbers (queryPvAttrNos;
-- the Sun8000's only for device type 7, a PID's, never a Sun8000's behind the logger), so the
-- Sun8000's two strings take 60100-60103 too, and those links serve both, tagged Sun8000 for its
-- group query.
INSERT INTO tbl_RealTimePara (attrNo, groupId, deviceType) VALUES
    (14014, 29, 'Sun2000'),
    (32078, 29, 'Sun2000'),
    (32068, 29, 'Sun2000'),
    (32083, 29, 'Sun2000'),
    (60100, 28, 'Sun8000'),
    (60101, 28, 'Sun8000'),
    (60102, 28, 'Sun8000'),
    (60103, 28, 'Sun8000'),
    (60104, 28, 'Sun2000'),
    (60105, 28, 'Sun2000'),
    (60106, 28, 'Sun2000'),
    (60107, 28, 'Sun2000'),
    (60108, 28, 'Sun2000'),
    (60109, 28, 'Sun2000'),
    (60110, 28, 'Sun2000'),
    (60111, 28, 'Sun2000'),
    (60112, 28, 'Sun2000'),
    (60113, 28, 'Sun2000'),
    (60114, 28, 'Sun2000'),
    (60115, 28, 'Sun2000'),
    (32114, 51, 'Sun2000'),
    (32106, 51, 'Sun2000'),
    (14015, 29, 'Sun8000'),
    (7601, 80, 'meter'),
    (7602, 80, 'meter'),
    (7603, 80, 'meter'),
    (7604, 80, 'meter');

-- Grid codes (numbers and names as in the grid code enum of attribute 12072)
INSERT INTO tbl_GridCodePara (GridCodeNo, Fn, Vn, Level1OvVn, Level2OvVn, Level3OvVn, Level4OvVn, Level1UnVn, Level2UnVn, Level3UnVn, Level4UnVn, Level1OvFn, Level2OvFn, Level1UnFn, Level2UnFn, Level3UnFn, Level4UnFn, TenMinOvProc, V1_TenMinOvProc, equipmentType, C20KTL, C17KTL, C15KTL, C12KTL, C10KTL, C8KTL, C245KTL, C23KTL, C28KTL, C33KTL, C40KTL, C25KTL, C30KTL, C30KTLA, C50KTLC1, C22KTLUS, C42KTL, C36KTL, C33KTLJP, C40KTLJP, C50KTL, C43KTLINC1, C247KTLJP, C60KTL, C45KTLUS, C40KTLUS, C33KTLUS, C36KTLUS, C55KTLHVD1, C55KTLINHVD1, C55KTLHVD1001, C60KTLHVD1001, CSUN200033KTLA, CSUN200033KTLE001, C70KTLC1, C65KTL, C60KTLV3, C61KTLINC1, C55KTL, C48KTL, C625KTLJP, C555KTLJP, C50KTLJP, C299KTL) VALUES
    (0, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (1, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (2, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (5, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (13, 50, 230, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (15, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (19, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (20, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (37, 50, 202, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (38, 60, 202, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (47, 60, 220, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);

INSERT INTO tbl_GridCodePara_sun8000 (GridCodeNo, Fn, Vn, Level1OvVn, Level2OvVn, Level3OvVn, Level4OvVn, Level1UnVn, Level2UnVn, Level3UnVn, Level4UnVn, Level1OvFn, Level2OvFn, Level1UnFn, Level2UnFn, Level3UnFn, Level4UnFn, TenMinOvProc, V1_TenMinOvProc, equipmentType, C20KTL, C17KTL, C15KTL, C12KTL, C10KTL, C8KTL, C125KTL, C250KTL, C375KTL, C500KTL, C630KTL, C750KTL, C875KTL, C1000KTL, C1125KTL, C1250KTL) VALUES
    (0, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (1, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (20, 50, 230, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);

-- The logged-in user's password: SettingAdapter opens ChangePSW for attribute 2014 instead of
-- reading or writing a register.
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (2014, 'Sun2000', 1, 'Change Password', 'Change Password', 12, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 0, 0, 0, 'WO', 0, 0, 0, 1, 'Change Password', 'Change Password', 'Change Password', 'Change Password', 'Change Password', 'Change Password', '', '', '', '', '', '', '', '');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (2014, 1, 5, 9, 0);

-- Alarm explanations; AlarmLevel 0 critical, 1 major, 2 minor, 3 warning.
INSERT INTO tbl_AlarmExpInfo (AlarmID, ReasonID, deviceType, AlarmName, AlarmNameEn, alarmNameDe, alarmNameFr, alarmNameJp, alarmNameRu, alarmNameKo, alarmNameEs, AlarmLevel, AlarmExplain, AlarmExplainEn, ClearAdvice, ClearAdviceEn, ClearAdviceDe, ClearAdviceFr, ClearAdviceJp, ClearAdviceRu, ClearAdviceKo, ClearAdviceEs, RemoveCategories, isDynamicAdaptation) VALUES
    (1001, 0, 'Sun2000', 'High String Input Voltage', 'High String Input Voltage', 'High String Input Voltage', 'High String Input Voltage', 'High String Input Voltage', 'High String Input Voltage', 'High String Input Voltage', 'High String Input Voltage', 1, 'The input voltage of a PV string is higher than the inverter allows.', 'The input voltage of a PV string is higher than the inverter allows.', 'Check how many PV modules are connected in series and reduce the string length if needed.', 'Check how many PV modules are connected in series and reduce the string length if needed.', 'Check how many PV modules are connected in series and reduce the string length if needed.', 'Check how many PV modules are connected in series and reduce the string length if needed.', 'Check how many PV modules are connected in series and reduce the string length if needed.', 'Check how many PV modules are connected in series and reduce the string length if needed.', 'Check how many PV modules are connected in series and reduce the string length if needed.', 'Check how many PV modules are connected in series and reduce the string length if needed.', '0', 0),
    (1002, 0, 'Sun2000', 'String Reverse Connection', 'String Reverse Connection', 'String Reverse Connection', 'String Reverse Connection', 'String Reverse Connection', 'String Reverse Connection', 'String Reverse Connection', 'String Reverse Connection', 1, 'A PV string is connected with reversed polarity.', 'A PV string is connected with reversed polarity.', 'Switch off the DC side and check the polarity of the string cables.', 'Switch off the DC side and check the polarity of the string cables.', 'Switch off the DC side and check the polarity of the string cables.', 'Switch off the DC side and check the polarity of the string cables.', 'Switch off the DC side and check the polarity of the string cables.', 'Switch off the DC side and check the polarity of the string cables.', 'Switch off the DC side and check the polarity of the string cables.', 'Switch off the DC side and check the polarity of the string cables.', '0', 1),
    (1003, 0, 'Sun2000', 'Grid Loss', 'Grid Loss', 'Grid Loss', 'Grid Loss', 'Grid Loss', 'Grid Loss', 'Grid Loss', 'Grid Loss', 2, 'The grid is not available.', 'The grid is not available.', 'Check the grid connection and the AC switch.', 'Check the grid connection and the AC switch.', 'Check the grid connection and the AC switch.', 'Check the grid connection and the AC switch.', 'Check the grid connection and the AC switch.', 'Check the grid connection and the AC switch.', 'Check the grid connection and the AC switch.', 'Check the grid connection and the AC switch.', '1', 0),
    (1004, 0, 'Sun2000', 'Low Insulation Resistance', 'Low Insulation Resistance', 'Low Insulation Resistance', 'Low Insulation Resistance', 'Low Insulation Resistance', 'Low Insulation Resistance', 'Low Insulation Resistance', 'Low Insulation Resistance', 2, 'The insulation resistance of the PV array to ground is too low.', 'The insulation resistance of the PV array to ground is too low.', 'Check the insulation of the PV array cables and modules.', 'Check the insulation of the PV array cables and modules.', 'Check the insulation of the PV array cables and modules.', 'Check the insulation of the PV array cables and modules.', 'Check the insulation of the PV array cables and modules.', 'Check the insulation of the PV array cables and modules.', 'Check the insulation of the PV array cables and modules.', 'Check the insulation of the PV array cables and modules.', '1', 0),
    (1005, 0, 'Sun2000', 'Device Fault', 'Device Fault', 'Device Fault', 'Device Fault', 'Device Fault', 'Device Fault', 'Device Fault', 'Device Fault', 0, 'An internal circuit fault occurred.', 'An internal circuit fault occurred.', 'Restart the inverter; if the alarm persists, contact your dealer.', 'Restart the inverter; if the alarm persists, contact your dealer.', 'Restart the inverter; if the alarm persists, contact your dealer.', 'Restart the inverter; if the alarm persists, contact your dealer.', 'Restart the inverter; if the alarm persists, contact your dealer.', 'Restart the inverter; if the alarm persists, contact your dealer.', 'Restart the inverter; if the alarm persists, contact your dealer.', 'Restart the inverter; if the alarm persists, contact your dealer.', '0', 0),
    (1101, 0, 'SmartLogger', 'Abnormal Communication', 'Abnormal Communication', 'Abnormal Communication', 'Abnormal Communication', 'Abnormal Communication', 'Abnormal Communication', 'Abnormal Communication', 'Abnormal Communication', 2, 'A connected device does not respond.', 'A connected device does not respond.', 'Check the RS485 cables and the device address.', 'Check the RS485 cables and the device address.', 'Check the RS485 cables and the device address.', 'Check the RS485 cables and the device address.', 'Check the RS485 cables and the device address.', 'Check the RS485 cables and the device address.', 'Check the RS485 cables and the device address.', 'Check the RS485 cables and the device address.', '1', 0),
    (1100, 1, 'SmartLogger', 'Abnormal Power Supply', 'Abnormal Power Supply', 'Abnormal Power Supply', 'Abnormal Power Supply', 'Abnormal Power Supply', 'Abnormal Power Supply', 'Abnormal Power Supply', 'Abnormal Power Supply', 2, 'The logger restarted after a loss of its power supply.', 'The logger restarted after a loss of its power supply.', 'Check the power supply of the logger, then clear the alarm.', 'Check the power supply of the logger, then clear the alarm.', 'Check the power supply of the logger, then clear the alarm.', 'Check the power supply of the logger, then clear the alarm.', 'Check the power supply of the logger, then clear the alarm.', 'Check the power supply of the logger, then clear the alarm.', 'Check the power supply of the logger, then clear the alarm.', 'Check the power supply of the logger, then clear the alarm.', 'ADMC', 0);

-- More inverter alarms; RemoveCategories ADMC marks one that the user clears by hand
-- (FaultActivity, the ADMC checks), ADAC one that the device clears itself.
INSERT INTO tbl_AlarmExpInfo (AlarmID, ReasonID, deviceType, AlarmName, AlarmNameEn, alarmNameDe, alarmNameFr, alarmNameJp, alarmNameRu, alarmNameKo, alarmNameEs, AlarmLevel, AlarmExplain, AlarmExplainEn, ClearAdvice, ClearAdviceEn, ClearAdviceDe, ClearAdviceFr, ClearAdviceJp, ClearAdviceRu, ClearAdviceKo, ClearAdviceEs, RemoveCategories, isDynamicAdaptation) VALUES
    (2032, 1, 'Sun2000', 'Grid Overvoltage', 'Grid Overvoltage', 'Grid Overvoltage', 'Grid Overvoltage', 'Grid Overvoltage', 'Grid Overvoltage', 'Grid Overvoltage', 'Grid Overvoltage', 1, 'The grid voltage is above the upper protection threshold.', 'The grid voltage is above the upper protection threshold.', 'Check the grid voltage; if it stays high, ask the grid operator.', 'Check the grid voltage; if it stays high, ask the grid operator.', 'Check the grid voltage; if it stays high, ask the grid operator.', 'Check the grid voltage; if it stays high, ask the grid operator.', 'Check the grid voltage; if it stays high, ask the grid operator.', 'Check the grid voltage; if it stays high, ask the grid operator.', 'Check the grid voltage; if it stays high, ask the grid operator.', 'Check the grid voltage; if it stays high, ask the grid operator.', 'ADAC', 0),
    (2064, 3, 'Sun2000', 'Abnormal Residual Current', 'Abnormal Residual Current', 'Abnormal Residual Current', 'Abnormal Residual Current', 'Abnormal Residual Current', 'Abnormal Residual Current', 'Abnormal Residual Current', 'Abnormal Residual Current', 3, 'The residual current on the AC side was too high for a moment.', 'The residual current on the AC side was too high for a moment.', 'Check the insulation of the PV array, then clear the alarm.', 'Check the insulation of the PV array, then clear the alarm.', 'Check the insulation of the PV array, then clear the alarm.', 'Check the insulation of the PV array, then clear the alarm.', 'Check the insulation of the PV array, then clear the alarm.', 'Check the insulation of the PV array, then clear the alarm.', 'Check the insulation of the PV array, then clear the alarm.', 'Check the insulation of the PV array, then clear the alarm.', 'ADMC', 0),
    (2011, 2, 'Sun2000', 'Abnormal String', 'Abnormal String', 'Abnormal String', 'Abnormal String', 'Abnormal String', 'Abnormal String', 'Abnormal String', 'Abnormal String', 2, 'The current of a PV string is far below that of the others.', 'The current of a PV string is far below that of the others.', 'Check the cables, connectors and fuse of the string.', 'Check the cables, connectors and fuse of the string.', 'Check the cables, connectors and fuse of the string.', 'Check the cables, connectors and fuse of the string.', 'Check the cables, connectors and fuse of the string.', 'Check the cables, connectors and fuse of the string.', 'Check the cables, connectors and fuse of the string.', 'Check the cables, connectors and fuse of the string.', 'ADAC', 1);

-- Model numbers as MyApplication lists them; Strings and MPPTNmbers feed the alarm advice.
INSERT INTO tbl_ModelInfo (No, Model, RatedPower, MaxPower, Pmax, Qmax, Strings, MPPTNmbers) VALUES
    (0, 'SUN2000-20KTL', '20000', '22000', '22000', '13200', '6', 3),
    (1, 'SUN2000-17KTL', '17000', '18700', '18700', '11200', '6', 3),
    (2, 'SUN2000-15KTL', '15000', '16500', '16500', '9900', '6', 3),
    (3, 'SUN2000-12KTL', '12000', '13200', '13200', '7900', '4', 2),
    (4, 'SUN2000-10KTL', '10000', '11000', '11000', '6600', '4', 2),
    (5, 'SUN2000-8KTL', '8000', '8800', '8800', '5300', '4', 2),
    (30, 'SUN2000-50KTL', '50000', '55000', '55000', '33000', '8', 4);

-- The dongle's WLAN, a group of the communication menu (CommParamActivity opens group 111;
-- DeviceParamLoader shows it for dongle type 2). WifiListController writes the chosen network's
-- SSID to the SSID row (21001) and its encryption to the row after it (21002).
INSERT INTO tbl_GroupInfo (groupid, groupEn, groupCh, groupFr, groupDe, groupJp, groupRu, groupKo, groupEs, sequence) VALUES
    (111, 'WLAN', 'WLAN', 'WLAN', 'WLAN', 'WLAN', 'WLAN', 'WLAN', 'WLAN', 57);
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (21001, 'Sun2000', 1, 'WLAN SSID', 'WLAN SSID', 7, 'N/A', 'N/A', '', '', 16, 16, 1, 1, 1, 43500, 43500, 43500, 'RW', 0, 0, 0, 1, 'WLAN SSID', 'WLAN SSID', 'WLAN SSID', 'WLAN SSID', 'WLAN SSID', 'WLAN SSID', '', '', '', '', '', '', '', ''),
    (21002, 'Sun2000', 1, 'WLAN encryption', 'WLAN encryption', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 43564, 43564, 43564, 'RW', 0, 0, 0, 1, 'WLAN encryption', 'WLAN encryption', 'WLAN encryption', 'WLAN encryption', 'WLAN encryption', 'WLAN encryption', '0:None|1:WEP|3:WPA|4:WPA2|5:WPA/WPA2', '0:None|1:WEP|3:WPA|4:WPA2|5:WPA/WPA2', '0:None|1:WEP|3:WPA|4:WPA2|5:WPA/WPA2', '0:None|1:WEP|3:WPA|4:WPA2|5:WPA/WPA2', '0:None|1:WEP|3:WPA|4:WPA2|5:WPA/WPA2', '0:None|1:WEP|3:WPA|4:WPA2|5:WPA/WPA2', '0:None|1:WEP|3:WPA|4:WPA2|5:WPA/WPA2', '0:None|1:WEP|3:WPA|4:WPA2|5:WPA/WPA2');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (21001, 1, 111, 1, 0),
    (21002, 1, 111, 2, 0);

-- The other groups of the communication menu: 74 the second RS485 port (its address and baud rate,
-- as group 3 holds the first port's), 106 the 4G module and 107 the dongle, each switched on or
-- off. DeviceParamLoader shows 106 for dongle type 1 or 3 and 107 for any dongle.
INSERT INTO tbl_GroupInfo (groupid, groupEn, groupCh, groupFr, groupDe, groupJp, groupRu, groupKo, groupEs, sequence) VALUES
    (74, 'RS485-2', 'RS485-2', 'RS485-2', 'RS485-2', 'RS485-2', 'RS485-2', 'RS485-2', 'RS485-2', 19),
    (106, '4G', '4G', '4G', '4G', '4G', '4G', '4G', '4G', 59),
    (107, 'Dongle', 'Dongle', 'Dongle', 'Dongle', 'Dongle', 'Dongle', 'Dongle', 'Dongle', 60);
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (12299, 'Sun2000', 1, 'Communication address', 'Communication address', 1, 'N/A', 'N/A', '[1,247]', '1', 1, 1, 1, 1, 1, 42486, 42486, 42486, 'RW', 0, 0, 0, 1, 'Communication address', 'Communication address', 'Communication address', 'Communication address', 'Communication address', 'Communication address', '', '', '', '', '', '', '', ''),
    (12300, 'Sun2000', 1, 'Baud rate', 'Baud rate', 5, 'N/A', 'N/A', '', '1', 1, 1, 1, 1, 1, 42487, 42487, 42487, 'RW', 0, 0, 0, 1, 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', 'Baud rate', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200', '0:4800|1:9600|2:19200|3:115200'),
    (12301, 'Sun2000', 1, '4G', '4G', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 43570, 43570, 43570, 'RW', 0, 0, 0, 1, '4G', '4G', '4G', '4G', '4G', '4G', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable'),
    (12302, 'Sun2000', 1, 'Dongle', 'Dongle', 9, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 43571, 43571, 43571, 'RW', 0, 0, 0, 1, 'Dongle', 'Dongle', 'Dongle', 'Dongle', 'Dongle', 'Dongle', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable', '0:Disable|1:Enable');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (12299, 1, 74, 1, 0),
    (12300, 1, 74, 2, 0),
    (12301, 1, 106, 1, 0),
    (12302, 1, 107, 1, 0);

-- Control messages, buttons of the control menu (group 5): SettingAdapter opens
-- ControlMessageExportImport for attribute 60122 (export the scheduling file) and 60123 (import
-- one) instead of writing a register.
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (60122, 'Sun2000', 1, 'Export control messages', 'Export control messages', 8, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 0, 0, 0, 'WO', 0, 0, 0, 1, 'Export control messages', 'Export control messages', 'Export control messages', 'Export control messages', 'Export control messages', 'Export control messages', '', '', '', '', '', '', '', ''),
    (60123, 'Sun2000', 1, 'Import control messages', 'Import control messages', 8, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 0, 0, 0, 'WO', 0, 0, 0, 1, 'Import control messages', 'Import control messages', 'Import control messages', 'Import control messages', 'Import control messages', 'Import control messages', '', '', '', '', '', '', '', '');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (60122, 1, 5, 10, 0),
    (60123, 1, 5, 11, 0);

-- The inverter's commands, buttons of the control menu (group 5): SettingAdapter asks for the
-- password again and then writes the command register (40200 power on, 40201 shutdown, 40205
-- reset), as its confirmation texts name them.
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (10200, 'Sun2000', 1, 'Power on', 'Power on', 8, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 40200, 40200, 40200, 'WO', 0, 0, 0, 1, 'Power on', 'Power on', 'Power on', 'Power on', 'Power on', 'Power on', '', '', '', '', '', '', '', ''),
    (10201, 'Sun2000', 1, 'Shutdown', 'Shutdown', 8, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 40201, 40201, 40201, 'WO', 0, 0, 0, 1, 'Shutdown', 'Shutdown', 'Shutdown', 'Shutdown', 'Shutdown', 'Shutdown', '', '', '', '', '', '', '', ''),
    (10205, 'Sun2000', 1, 'Reset', 'Reset', 8, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 40205, 40205, 40205, 'WO', 0, 0, 0, 1, 'Reset', 'Reset', 'Reset', 'Reset', 'Reset', 'Reset', '', '', '', '', '', '', '', '');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (10200, 1, 5, 5, 0),
    (10201, 1, 5, 6, 0),
    (10205, 1, 5, 7, 0);

-- EL test, the group that SettingActivityForElTest shows (opened from its own intent with
-- group_id 71): 14302 the string to test, 14304 the test status (1 or 2 while it runs), 14305 the
-- start button and 14307 the cancel button, which write 1 and 0 to the test command register.
INSERT INTO tbl_GroupInfo (groupid, groupEn, groupCh, groupFr, groupDe, groupJp, groupRu, groupKo, groupEs, sequence) VALUES
    (71, 'EL Test', 'EL Test', 'EL Test', 'EL Test', 'EL Test', 'EL Test', 'EL Test', 'EL Test', 58);
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (14302, 'Sun2000', 1, 'EL test string', 'EL test string', 5, 'N/A', 'N/A', '', '1', 1, 1, 1, 1, 1, 42912, 42912, 42912, 'RW', 0, 0, 0, 1, 'EL test string', 'EL test string', 'EL test string', 'EL test string', 'EL test string', 'EL test string', '1:PV1|2:PV2|3:PV3|4:PV4|5:PV5|6:PV6|7:PV7|8:PV8', '1:PV1|2:PV2|3:PV3|4:PV4|5:PV5|6:PV6|7:PV7|8:PV8', '1:PV1|2:PV2|3:PV3|4:PV4|5:PV5|6:PV6|7:PV7|8:PV8', '1:PV1|2:PV2|3:PV3|4:PV4|5:PV5|6:PV6|7:PV7|8:PV8', '1:PV1|2:PV2|3:PV3|4:PV4|5:PV5|6:PV6|7:PV7|8:PV8', '1:PV1|2:PV2|3:PV3|4:PV4|5:PV5|6:PV6|7:PV7|8:PV8', '1:PV1|2:PV2|3:PV3|4:PV4|5:PV5|6:PV6|7:PV7|8:PV8', '1:PV1|2:PV2|3:PV3|4:PV4|5:PV5|6:PV6|7:PV7|8:PV8'),
    (14304, 'Sun2000', 1, 'EL test status', 'EL test status', 1, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 33240, 33240, 33240, 'RO', 0, 0, 0, 1, 'EL test status', 'EL test status', 'EL test status', 'EL test status', 'EL test status', 'EL test status', '', '', '', '', '', '', '', ''),
    (14305, 'Sun2000', 1, 'Start EL test', 'Start EL test', 8, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 42913, 42913, 42913, 'WO', 0, 0, 0, 1, 'Start EL test', 'Start EL test', 'Start EL test', 'Start EL test', 'Start EL test', 'Start EL test', '', '', '', '', '', '', '', ''),
    (14307, 'Sun2000', 1, 'Cancel EL test', 'Cancel EL test', 8, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 42913, 42913, 42913, 'WO', 0, 0, 0, 1, 'Cancel EL test', 'Cancel EL test', 'Cancel EL test', 'Cancel EL test', 'Cancel EL test', 'Cancel EL test', '', '', '', '', '', '', '', '');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (14302, 1, 71, 1, 0),
    (14304, 1, 71, 2, 0),
    (14305, 1, 71, 3, 0),
    (14307, 1, 71, 4, 0);

-- Plant configuration (PowerStationConfigActivity through PowerStationParamSync): group 135 the
-- networking mode and the sub-device switch, 136 the parameters synchronised to the sub-devices
-- (the time from the clock register, the grid code), 137 the MBUS network: frequency and
-- anti-crosstalk (read with frame head 0xF9) and the SN list that the device keeps as a file.
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (60261, 'Sun2000', 1, 'Networking mode', 'Networking mode', 5, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 0, 0, 0, 'RW', 0, 0, 0, 1, 'Networking mode', 'Networking mode', 'Networking mode', 'Networking mode', 'Networking mode', 'Networking mode', '', '', '', '', '', '', '', ''),
    (60262, 'Sun2000', 1, 'Sync sub-devices', 'Sync sub-devices', 9, 'N/A', 'N/A', '', '1', 1, 1, 1, 1, 1, 0, 0, 0, 'RW', 0, 0, 0, 1, 'Sync sub-devices', 'Sync sub-devices', 'Sync sub-devices', 'Sync sub-devices', 'Sync sub-devices', 'Sync sub-devices', '', '', '', '', '', '', '', ''),
    (60263, 'Sun2000', 1, 'Sync date', 'Sync date', 2, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 40000, 40000, 40000, 'RW', 0, 0, 0, 1, 'Sync date', 'Sync date', 'Sync date', 'Sync date', 'Sync date', 'Sync date', '', '', '', '', '', '', '', ''),
    (60264, 'Sun2000', 1, 'Sync time', 'Sync time', 2, 'N/A', 'N/A', '', '', 2, 2, 1, 1, 1, 40000, 40000, 40000, 'RW', 0, 0, 0, 1, 'Sync time', 'Sync time', 'Sync time', 'Sync time', 'Sync time', 'Sync time', '', '', '', '', '', '', '', ''),
    (60266, 'Sun2000', 1, 'Network frequency', 'Network frequency', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 43116, 43116, 43116, 'RW', 0, 0, 0, 1, 'Network frequency', 'Network frequency', 'Network frequency', 'Network frequency', 'Network frequency', 'Network frequency', '0:Band 1|1:Band 2|2:Band 3', '0:Band 1|1:Band 2|2:Band 3', '0:Band 1|1:Band 2|2:Band 3', '0:Band 1|1:Band 2|2:Band 3', '0:Band 1|1:Band 2|2:Band 3', '0:Band 1|1:Band 2|2:Band 3', '0:Band 1|1:Band 2|2:Band 3', '0:Band 1|1:Band 2|2:Band 3'),
    (60265, 'Sun2000', 1, 'Anti-crosstalk', 'Anti-crosstalk', 9, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 43114, 43114, 43114, 'RW', 0, 0, 0, 1, 'Anti-crosstalk', 'Anti-crosstalk', 'Anti-crosstalk', 'Anti-crosstalk', 'Anti-crosstalk', 'Anti-crosstalk', '', '', '', '', '', '', '', ''),
    (60267, 'Sun2000', 1, 'SN list', 'SN list', 16, 'N/A', 'N/A', '', '', 1, 1, 1, 1, 1, 0, 0, 0, 'RW', 0, 0, 0, 1, 'SN list', 'SN list', 'SN list', 'SN list', 'SN list', 'SN list', '', '', '', '', '', '', '', '');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (60261, 1, 135, 1, 0),
    (60262, 1, 135, 2, 0),
    (60263, 1, 136, 1, 0),
    (60264, 1, 136, 2, 0),
    (12072, 1, 136, 3, 0),
    (60266, 1, 137, 1, 0),
    (60265, 1, 137, 2, 0),
    (60267, 1, 137, 3, 0);

-- PID: the configuration group (48) and the maintenance group (49) that PIDMainActivity opens;
-- a direct PID session leaves both out of its group list (AttrRangeService.getGroupParamList).
-- Maintenance holds the manual control and its set voltage, which PIDSelfcheckActivity also
-- switches (45001) and writes (45002) and whose range it takes from attribute 14107.
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (14106, 'PID', 1, 'Manual control', 'Manual control', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 45001, 45001, 45001, 'RW', 0, 0, 0, 1, 'Manual control', 'Manual control', 'Manual control', 'Manual control', 'Manual control', 'Manual control', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On'),
    (14107, 'PID', 1, 'Set voltage', 'Set voltage', 1, 'V', 'V', '[0,500]', '', 1, 1, 10, 10, 10, 45002, 45002, 45002, 'RW', 0, 0, 0, 1, 'Set voltage', 'Set voltage', 'Set voltage', 'Set voltage', 'Set voltage', 'Set voltage', '', '', '', '', '', '', '', ''),
    (14106, 'PIDV2', 1, 'Manual control', 'Manual control', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 45001, 45001, 45001, 'RW', 0, 0, 0, 1, 'Manual control', 'Manual control', 'Manual control', 'Manual control', 'Manual control', 'Manual control', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On', '0:Off|1:On'),
    (14107, 'PIDV2', 1, 'Set voltage', 'Set voltage', 1, 'V', 'V', '[0,500]', '', 1, 1, 10, 10, 10, 45002, 45002, 45002, 'RW', 0, 0, 0, 1, 'Set voltage', 'Set voltage', 'Set voltage', 'Set voltage', 'Set voltage', 'Set voltage', '', '', '', '', '', '', '', '');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (7101, 1, 48, 1, 0),
    (7102, 1, 48, 2, 0),
    (14106, 1, 49, 1, 0),
    (14107, 1, 49, 2, 0);
INSERT INTO tbl_AlarmExpInfo (AlarmID, ReasonID, deviceType, AlarmName, AlarmNameEn, alarmNameDe, alarmNameFr, alarmNameJp, alarmNameRu, alarmNameKo, alarmNameEs, AlarmLevel, AlarmExplain, AlarmExplainEn, ClearAdvice, ClearAdviceEn, ClearAdviceDe, ClearAdviceFr, ClearAdviceJp, ClearAdviceRu, ClearAdviceKo, ClearAdviceEs, RemoveCategories, isDynamicAdaptation) VALUES
    (1300, 1, 'PID', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 2, 'The PID output voltage is out of range.', 'The PID output voltage is out of range.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', '0', 0),
    (1300, 1, 'PIDV2', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 'Abnormal Output Voltage', 2, 'The PID output voltage is out of range.', 'The PID output voltage is out of range.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', 'Check the PV strings and the PID cables.', '0', 0);

-- The RS485 group (23) of a SmartLogger lists its ports, groups 40 to 47 (AttrRangeService
-- getRS485GroupParamList; a WLAN session leaves out group 40): the first port holds the RS485
-- rows, which also keep group 23 in the settings list.
INSERT INTO tbl_GroupInfo (groupid, groupEn, groupCh, groupFr, groupDe, groupJp, groupRu, groupKo, groupEs, sequence) VALUES
    (41, 'RS485-1', 'RS485-1', 'RS485-1', 'RS485-1', 'RS485-1', 'RS485-1', 'RS485-1', 'RS485-1', 42);
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (6030, 1, 41, 1, 0),
    (6031, 1, 41, 2, 0),
    (6055, 1, 41, 3, 0);

-- The IEC104 group (61) of a SmartLogger lists its groups 62 to 64 (AttrRangeService
-- getIEC104GroupParamList); the row of group 63 opens the forwarding table
-- (SLConfigureSettingActivity), so the forwarding table's attribute stands in it.
INSERT INTO tbl_GroupInfo (groupid, groupEn, groupCh, groupFr, groupDe, groupJp, groupRu, groupKo, groupEs, sequence) VALUES
    (63, 'IEC104 Forwarding Table', 'IEC104 Forwarding Table', 'IEC104 Forwarding Table', 'IEC104 Forwarding Table', 'IEC104 Forwarding Table', 'IEC104 Forwarding Table', 'IEC104 Forwarding Table', 'IEC104 Forwarding Table', 41);
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (6096, 1, 63, 1, 0);

-- Settings of an inverter behind the SmartLogger (InverterateConfigureActivity reads them as
-- device type Sun2000Setting): group 26 for a SUN2000.
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (7801, 'Sun2000Setting', 1, 'Power factor', 'Power factor', 3, 'N/A', 'N/A', '[-1,1]', '1.000', 1, 1, 1000, 1000, 1000, 42401, 42401, 42401, 'RW', 0, 0, 0, 1, 'Power factor', 'Power factor', 'Power factor', 'Power factor', 'Power factor', 'Power factor', '', '', '', '', '', '', '', ''),
    (7802, 'Sun2000Setting', 1, 'Output mode', 'Output mode', 5, 'N/A', 'N/A', '', '0', 1, 1, 1, 1, 1, 42001, 42001, 42001, 'RW', 0, 0, 0, 1, 'Output mode', 'Output mode', 'Output mode', 'Output mode', 'Output mode', 'Output mode', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire', '0:Three-phase four-wire|1:Three-phase three-wire');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (7801, 1, 26, 1, 0),
    (7802, 1, 26, 2, 0);

-- The performance data of the logger (PerformanceDataActivity charts the first two of group 79).
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (7901, 'SmartLogger', 1, 'Active power', 'Active power', 4, 'kW', 'kW', '', '', 2, 2, 1000, 1000, 1000, 40525, 40525, 40525, 'RO', 0, 0, 0, 1, 'Active power', 'Active power', 'Active power', 'Active power', 'Active power', 'Active power', '', '', '', '', '', '', '', ''),
    (7902, 'SmartLogger', 1, 'Input power', 'Input power', 4, 'kW', 'kW', '', '', 2, 2, 1000, 1000, 1000, 40521, 40521, 40521, 'RO', 0, 0, 0, 1, 'Input power', 'Input power', 'Input power', 'Input power', 'Input power', 'Input power', '', '', '', '', '', '', '', '');
INSERT INTO tbl_ConfingPara (attrNo, equipmentType, groupid, sortId, isQuickPara) VALUES
    (7901, 1, 79, 1, 0),
    (7902, 1, 79, 2, 0);

-- The real-time points of an STS (StsRealTimeTitleActivity lists the attributes of type STS).
INSERT INTO tbl_AttrDefine (attrNo, deviceType, equipmentType, nameEn, nameCh, valType, valUnitEn, valUnitCh, valRange, defaultVal, addrLength, addrLengthV3, valModbusModulus, v1_valModbusModulus, v3_valModbusModulus, register, registerV1, registerV3, readWrite, commonuser, adminUser, specialuser, alluser, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valEnumEn, valEnumCh, valEnumFr, valEnumDe, valEnumJp, valEnumRu, valEnumKo, valEnumEs) VALUES
    (7511, 'STS', 1, 'Oil temperature', 'Oil temperature', 3, 'degC', 'degC', '', '', 1, 1, 10, 10, 10, 40320, 40320, 40320, 'RO', 0, 0, 0, 1, 'Oil temperature', 'Oil temperature', 'Oil temperature', 'Oil temperature', 'Oil temperature', 'Oil temperature', '', '', '', '', '', '', '', ''),
    (7512, 'STS', 1, 'Winding temperature', 'Winding temperature', 3, 'degC', 'degC', '', '', 1, 1, 10, 10, 10, 40321, 40321, 40321, 'RO', 0, 0, 0, 1, 'Winding temperature', 'Winding temperature', 'Winding temperature', 'Winding temperature', 'Winding temperature', 'Winding temperature', '', '', '', '', '', '', '', '');
