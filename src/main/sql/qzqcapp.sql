-- 随应用打包的数据库（res/raw/qzqcapp.db 由本脚本生成，首次使用时由 DBManager 复制到应用数据目录）
-- 地区表：name 必须在第 3 列。代码按位置以 getBlob(3) 读出再按 UTF-8 解码，所以 name 存为 UTF-8 字节（CAST ... AS BLOB）：
-- 存成 TEXT 时 getBlob 返回的字节末尾多一个 \0。省级 leve 为 '1'、parentId 为 '0'
CREATE TABLE tb_prov_city_area_street (
	id INTEGER PRIMARY KEY,
	code TEXT,
	parentId TEXT,
	name TEXT,
	leve TEXT
);
INSERT INTO tb_prov_city_area_street (code, parentId, name, leve) VALUES
	('110000', '0', CAST('北京市' AS BLOB), '1'),
	('110100', '110000', CAST('北京市' AS BLOB), '2'),
	('110101', '110100', CAST('东城区' AS BLOB), '3'),
	('110101001', '110101', CAST('东华门街道' AS BLOB), '4'),
	('110101002', '110101', CAST('景山街道' AS BLOB), '4'),
	('110105', '110100', CAST('朝阳区' AS BLOB), '3'),
	('110105001', '110105', CAST('建外街道' AS BLOB), '4'),
	('440000', '0', CAST('广东省' AS BLOB), '1'),
	('440100', '440000', CAST('广州市' AS BLOB), '2'),
	('440106', '440100', CAST('天河区' AS BLOB), '3'),
	('440106001', '440106', CAST('五山街道' AS BLOB), '4'),
	('440300', '440000', CAST('深圳市' AS BLOB), '2'),
	('440304', '440300', CAST('福田区' AS BLOB), '3'),
	('440304001', '440304', CAST('南园街道' AS BLOB), '4');

-- 通讯录：friendopenid 必须在第 1 列（DbUtil.ischeck(context, sql, 1, 好友 openid) 按位置比较）；openid 为本机登录用户
CREATE TABLE t_friends (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	friendopenid TEXT,
	openid TEXT,
	usertype TEXT,
	realname TEXT,
	childname TEXT,
	nikename TEXT,
	mobilephone TEXT,
	schoolid TEXT,
	schoolname TEXT,
	classid TEXT,
	classname TEXT,
	devicecode TEXT,
	userimage TEXT
);

-- 消息表：createtime 必须在第 3 列（Info 以 getBlob(3) 读出）；status 0 未读、1 已读。
-- msgid 为文本：代码以 msgid>"0" 按文本比较，划掉的行 msgid 置为 '' 后不再列出，故不设唯一约束。
CREATE TABLE t_systemmessage (msgid TEXT, msgtitle TEXT, msgtext TEXT, createtime TEXT, status INTEGER);
CREATE TABLE t_classmessage (msgid TEXT, msgtitle TEXT, msgtext TEXT, createtime TEXT, status INTEGER);
CREATE TABLE t_schoolmessage (msgid TEXT, msgtitle TEXT, msgtext TEXT, createtime TEXT, status INTEGER);

-- 播放记录：videoid 为文本（videoid>"0" 按文本比较，划掉的行置为 ''）
CREATE TABLE t_videolog (videoid TEXT, videotitle TEXT, videurl TEXT, createtime TEXT);
