-- The fixed tables of the bill-conversion module. The tables that a bill's metadata names (its
-- bill and entry tables, tracker, link-entry and write-back snapshot tables) belong to that bill.
CREATE TABLE T_BOTP_ConvertRule (FID VARCHAR(36) PRIMARY KEY, FSourceEntityNumber VARCHAR(80), FTargetEntityNumber VARCHAR(80), FBizAppId VARCHAR(36), FType CHAR(1));
CREATE TABLE T_META_EntityDesign (FNumber VARCHAR(80) PRIMARY KEY, FBizAppId VARCHAR(36));
CREATE TABLE T_META_EntityDesign_L (FNumber VARCHAR(80), FLocaleId VARCHAR(10), FName VARCHAR(200));
CREATE TABLE T_META_MAINENTITYINFO_L (FID VARCHAR(80), FLocaleId VARCHAR(10), FName VARCHAR(200));
CREATE TABLE t_botp_billtracker (fid BIGINT PRIMARY KEY, fstableid BIGINT, fsbillid BIGINT, fttableid BIGINT, ftbillid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE T_BOTP_WriteBackRuleVer (FID VARCHAR(36) PRIMARY KEY, FRuleId VARCHAR(36), FOriVersion VARCHAR(36), FExtVersion VARCHAR(36), FData CLOB);
CREATE TABLE botp_bill_rule_record (id BIGINT PRIMARY KEY, userid BIGINT, curbill VARCHAR(80), bill VARCHAR(80), rule VARCHAR(36), optype VARCHAR(20), opcode VARCHAR(50), createtime TIMESTAMP, modifytime TIMESTAMP);
