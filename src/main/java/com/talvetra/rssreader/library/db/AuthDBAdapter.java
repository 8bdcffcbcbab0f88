/*
 * Stores login credentials, one row per tag, in an SQLite file under the app's base path,
 * encrypting user name and password with AES before writing and decrypting them when rows are read
 * back. Callers call open() first, which creates the directory and the table through repair() when
 * the file is new; every later query and statement then runs on mDB. The public insert overloads
 * encrypt the values and pass an AuthInfo to the private insert, which updates the row with the
 * same tag or adds a new one. get, getById and load build a SELECT and let getCommon turn the
 * first row into an AuthInfo, and most methods catch exceptions and report failure as false or
 * null.
 */
package com.talvetra.rssreader.library.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AuthDBAdapter {

	/**
	 * Stays null until open() succeeds; execSQL and query use it without a check, so calling them
	 * before open throws NullPointerException.
	 */
	private SQLiteDatabase mDB;

	/**
	 * Writes one byte as two uppercase hex digits; the masks drop sign extension, so (byte)0xA5
	 * gives index 10 then 5, appending "A5".
	 */
	private void appendHex(StringBuffer buf, byte b) {
		buf.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	// private AES データの復号
	private String decrypt(String key, String cipher)throws Exception {
		// バイナリ形式に変換
		byte[] valEnc = toByte(cipher);

		// 復号
		byte[] srcRaw = decrypt(getRawKey(key.getBytes()), valEnc);

		// バイト配列を文字列に戻す
		String strRtn = new String(srcRaw);
		return strRtn;
	}

	// private 復号化
	private byte[] decrypt(byte[] key, byte[] clear) throws Exception {
		// A new key spec and Cipher are built on every call; the key bytes come from getRawKey
		// applied to the same seed that encrypt uses.
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	// private 暗号化
	private String encrypt(String key, String clear) throws Exception {
		// The hex string returned here is what insert and updateAuth store, as its bytes, in the
		// blob columns; getCommon turns the blob back into a String and decrypt parses it with
		// toByte.
		byte[] valRaw = getRawKey(key.getBytes()); // 暗号化のためにRAWな鍵データを生成
		byte[] valToSave = encrypt(valRaw, clear.getBytes());
		String strEnc = toHex(valToSave);

		return strEnc;
	}

	// private 暗号化
	private byte[] encrypt(byte[] rawKey, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	// private 認証情報1件抽出
	private AuthInfo getCommon(StringBuffer sql) throws SQLException {
		AuthInfo ai = null;

		Cursor cr = query(sql);

		// Only the first row of the cursor is mapped; an empty result leaves ai null, which
		// callers treat as not found.
		if (cr != null && cr.getCount() != 0) {
			cr.moveToFirst();
			ai = new AuthInfo();
			ai.setId(cr.getInt(cr.getColumnIndex("auth_id")));
			ai.setTag(cr.getString(cr.getColumnIndex("auth_tag")));
			ai.setType(cr.getInt(cr.getColumnIndex("auth_type")));
			byte[] b1 = cr.getBlob(cr.getColumnIndex("auth_zen"));
			byte[] b2 = cr.getBlob(cr.getColumnIndex("auth_koulin"));
			// If decrypting fails, for example because encryption failed at save time and
			// plaintext was stored, the raw text is kept; a null blob makes new String throw, so
			// the catch sets null.
			try {
				ai.setUsername(decrypt(seed, new String(b1)));
			} catch (Exception e) {
				ai.setUsername(b1 != null ? new String(b1) : null);
			}
			try {
				ai.setPassword(decrypt(seed, new String(b2)));
			} catch (Exception e) {
				ai.setPassword(b2 != null ? new String(b2) : null);
			}
			// auth_reserve1 and auth_reserve2 carry the channel type and channel id written by
			// insert and updateChannel.
			ai.setChannelType(cr.getInt(cr.getColumnIndex("auth_reserve1")));
			ai.setChannelId(cr.getInt(cr.getColumnIndex("auth_reserve2")));
		}
		if (cr != null) {
			// The cursor is closed whether or not a row was found.
			cr.close();
		}
		return ai;
	}

	// private 暗号化鍵生成
	private byte[] getRawKey(byte[] seed) throws Exception {
		// A SecureRandom seeded with the seed bytes drives the KeyGenerator, which is set to a
		// 128-bit key, so the returned raw key is 16 bytes.
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}

	//private 認証情報追加
	private boolean insert(AuthInfo ai) {
		boolean b = false;

		try {
			// Looking up by tag first keeps one row per tag; get returns null both when no row
			// matches and on any error, and both cases take the INSERT branch.
			AuthInfo tmp = get(ai.getTag());
			if (tmp == null) {
				StringBuffer sql = new StringBuffer();
				sql.append("INSERT INTO ").append("AuthInfo").append(" (");
				sql.append("auth_type").append(",");
				sql.append("auth_tag").append(",");
				sql.append("auth_zen").append(",");
				sql.append("auth_koulin").append(",");
				sql.append("auth_reserve1").append(",");
				sql.append("auth_reserve2").append(") VALUES (?,?,?,?,?,?)");

				// Arguments are bound in the order of the column list; a null user name or
				// password throws here, which the catch turns into false.
				execSQL(sql, new Object[] {
						ai.getType(),
						ai.getTag(),
						ai.getUsername().getBytes(),
						ai.getPassword().getBytes(),
						ai.getChannelType(),
						ai.getChannelId()
				});
			} else {
				// 既にTagが存在する場合、タグと認証情報を上書きする。
				StringBuffer sql = new StringBuffer();

				// The update rewrites the tag and both credentials but binds the type already
				// stored in the row and leaves the channel columns unchanged.
				sql.append("UPDATE ").append("AuthInfo").append(" SET ");
				sql.append("auth_type").append("=?,");
				sql.append("auth_tag").append("=?,");
				sql.append("auth_zen").append("=?,");
				sql.append("auth_koulin").append("=?");
				sql.append(" WHERE ").append("auth_id").append("=").append(tmp.getId());

				execSQL(sql, new Object[] {
						tmp.getType(),
						ai.getTag(),
						ai.getUsername().getBytes(),
						ai.getPassword().getBytes()
				});
			}
			// Reached only when the statement ran without throwing, whether it inserted or
			// updated.
			b = true;
		} catch (Exception e) {
			;
		}
		return b;
	}

	// private 16進文字列をバイナリに変換
	private byte[] toByte(String hexString) {
		// ２文字で１バイト。バイナリ配列を準備
		byte[] binary = new byte[hexString.length() / 2];

		// バイナリに変換
		for (int i = 0; i < binary.length; i++) {
			// Every two characters form one byte: "A5" parses to 165, and byteValue gives -91,
			// which is 0xA5; an odd-length string drops its last character.
			binary[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return binary;
	}

	// private バイナリを16進文字列に変換
	private String toHex(byte[] raw) {
		String strRtn;

		// A null array becomes an empty string, not null.
		if (raw == null) {
			strRtn = "";
		} else {
			StringBuffer hex = new StringBuffer(2 * raw.length);
			for (int i = 0; i < raw.length; i++) {
				appendHex(hex, raw[i]);
			}
			strRtn = hex.toString();
		}
		return strRtn;
	}

	/**
	 * Passed as the key string to every encrypt and decrypt call in this class.
	 */
	private static final String seed = "REPLACE_WITH_KEY_SEED";
	private static final String HEX = "0123456789ABCDEF";

	public void close() {
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
		}
	}

	/**
	 * Returns true even when no row has this id, because only an exception yields false.
	 */
	public boolean delete(int id) {
		boolean b = false;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("DELETE FROM ").append("AuthInfo");
			sql.append(" WHERE ").append("auth_id").append("=").append(id);
			execSQL(sql);
			b = true;
		} catch (Exception e) {
			;
		}
		return b;
	}

	public boolean delete(String tag) {
		boolean b = false;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("DELETE FROM ").append("AuthInfo");
			// The tag goes through DBUtil.convertQuote before it is placed inside the quoted SQL
			// literal.
			sql.append(" WHERE ").append("auth_tag").append("='").append(DBUtil.convertQuote(tag)).append("'");
			execSQL(sql);
			b = true;
		} catch (Exception e) {
			;
		}
		return b;
	}

	/**
	 * SQLを実行
	 * @param sql 発行するSQL
	 * @throws SQLException
	 */
	public void execSQL(String sql) throws SQLException {
		mDB.execSQL(sql);
	}

	/**
	 * SQLを実行
	 * @param sql 発行するSQL
	 * @param bindArgs バインド引数
	 * @throws SQLException
	 */
	public void execSQL(String sql, Object bindArgs[]) throws SQLException {
		mDB.execSQL(sql, bindArgs);
	}

	/**
	 * SQLを実行
	 * @param sql 発行するSQL
	 * @throws SQLException
	 */
	public void execSQL(StringBuffer sql) throws SQLException {
		mDB.execSQL(sql.toString());
	}

	/**
	 * SQLを実行
	 * @param sql 発行するSQL
	 * @param bindArgs バインド引数
	 * @throws SQLException
	 */
	public void execSQL(StringBuffer sql, Object bindArgs[]) throws SQLException {
		mDB.execSQL(sql.toString(), bindArgs);
	}

	// チャンネルタイプ、チャンネルIDから条件にあった最初のキーを取得
	public AuthInfo get(int ct,int cid) {

		AuthInfo ai = null;

		try {
			// チャンネルIDを指定して取得
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append("AuthInfo");
			// Rows added through the four-argument insert carry -1 in both columns, so get(-1, -1)
			// matches all of them and returns whichever row the cursor yields first.
			sql.append(" WHERE ").append("auth_reserve1").append("=").append(ct);
			sql.append(" AND ").append("auth_reserve2").append("=").append(cid);

			ai = getCommon(sql);
		} catch (Exception e) {
			;
		}
		return ai;
	}

	public AuthInfo get(String tag) {

		AuthInfo ai = null;

		try {
			// TAGを指定して取得
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append("AuthInfo");
			sql.append(" WHERE ").append("auth_tag").append("='").append(DBUtil.convertQuote(tag)).append("'");

			ai = getCommon(sql);
		} catch (Exception e) {
			;
		}
		return ai;
	}

	public AuthInfo getById(int id) {

		AuthInfo ai = null;

		try {
			// idを指定して取得
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append("AuthInfo");
			sql.append(" WHERE ").append("auth_id").append("=").append(id);

			ai = getCommon(sql);
		} catch (Exception e) {
			;
		}
		return ai;
	}

	public SQLiteDatabase getDatabase() {
		return mDB;
	}

	public String getName() {
		return "Auth.db";
	}

	public String getPath() {
		// Together with getName this forms the database file path that open() uses.
		return RegData.getInstance().getBasePath() + "/";
	}

	public boolean insert(int kind, String tag, String user, String pass) {
		// -1 is stored as the channel type and channel id when none is given.
		return insert(kind, tag, user, pass,-1,-1);
	}

	public boolean insert(int kind, String tag, String user, String pass,int ct,int id) {
		AuthInfo ai = new AuthInfo();
		ai.setType(kind);
		ai.setTag(tag);
		ai.setUsername(user);
		ai.setPassword(pass);
		// The plaintext is set first, so if encrypting the user name throws, both values stay
		// plaintext; if only the password fails, the user name is encrypted and the password is
		// stored as plaintext.
		try {
			// 暗号化
			ai.setUsername(encrypt(seed, user));
			ai.setPassword(encrypt(seed, pass));
		} catch (Exception e) {
			;
		}
		ai.setChannelType(ct);
		ai.setChannelId(id);
		return insert(ai);
	}

	public boolean isOpen() {
		if (mDB != null) {
			return mDB.isOpen();
		} else {
			return false;
		}
	}

	public ArrayList<AuthInfo> load() {
		ArrayList<AuthInfo> list = null;

		try {
			Cursor cr;

			// idだけ取得して再度条件を当てる
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append("AuthInfo");

			cr = query(sql);
			// When the table is empty or a query throws, load returns null rather than an empty
			// list.
			if (cr != null && cr.getCount() > 0) {
				cr.moveToFirst();
				// 結果が取れた?
				list = new ArrayList<AuthInfo>();
				while (!cr.isAfterLast()) {
					int id = cr.getInt(cr.getColumnIndex("auth_id"));
					// Each row is fetched again by id so that decryption and field mapping happen
					// in getCommon, at the cost of one extra query per row.
					AuthInfo ai = getById(id);

					if (ai != null) {
						list.add(ai);
					}
					cr.moveToNext();
				}
			}
			if (cr != null) {
				cr.close();
			}
		} catch (Exception e) {
			;
		}
		return list;
	}

	public boolean open() {
		boolean b = false;

		// True straight away when mDB exists and is open; otherwise the file is opened or created.
		if (mDB != null && (mDB == null || mDB.isOpen())) {
			b = true;
		} else {
			try {
				File file = new File(getPath() + getName());
				if (file.exists()) {
					mDB = SQLiteDatabase.openOrCreateDatabase(file, null);
				} else {
					// Only a file that did not exist gets its directories created and repair()
					// run; an existing file is opened without calling repair().
					new File(getPath()).mkdirs();
					mDB = SQLiteDatabase.openOrCreateDatabase(file, null);
					repair();
				}
				b = true;
			} catch (Exception e) {
				;
			}
		}
		return b;
	}

	/**
	 * SQLを問い合わせ
	 * @param sql SQL
	 * @return sql実行結果
	 * @throws SQLException
	 */
	public Cursor query(String sql) throws SQLException {
		return mDB.rawQuery(sql, null);
	}

	/**
	 * SQLを問い合わせ
	 * @param sql SQL
	 * @return sql実行結果
	 * @throws SQLException
	 */
	public Cursor query(StringBuffer sql) throws SQLException {
		return mDB.rawQuery(sql.toString(), null);
	}

	/**
	 * db使わなかった領域のデフラグ
	 */
	public void reorganize() {
		// Errors from VACUUM are ignored and nothing is reported.
		try {
			// db使わなかった領域のデフラグ
			execSQL("VACUUM");
		} catch (Exception e) {
			;
		}
	}

	/**
	 * テーブル構造を整備
	 * @return true 成功 false 失敗
	 */
	public boolean repair() {
		boolean b = false;

		try {

			StringBuffer sql = new StringBuffer();
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ").append("AuthInfo").append("(");
			sql.append("auth_id").append(" integer PRIMARY KEY AUTOINCREMENT,");
			sql.append("auth_type").append(" integer,");
			sql.append("auth_tag").append(" text NOT NULL,");
			sql.append("auth_zen").append(" blob,");
			sql.append("auth_koulin").append(" blob,");
			sql.append("auth_reserve1").append(" integer,");
			sql.append("auth_reserve2").append(" integer,");
			sql.append("auth_reserve3").append(" text)");
			execSQL(sql);

			sql.setLength(0);
			// Indexes auth_type; IF NOT EXISTS lets repair run again without failing.
			sql.append("CREATE INDEX IF NOT EXISTS idx_authinfo_authinfo_type ");
			sql.append("ON ").append("AuthInfo").append("(").append("auth_type").append(")");
			execSQL(sql);

			b = true;
		} catch (SQLException e) {
			;
		}
		return b;
	}

	// 認証情報更新
	public boolean updateAuth(int id,String user, String pass) {
		boolean b = false;

		try {
			String u;
			String p;
			// If the user name encrypts but the password does not, the user name is stored
			// encrypted and the password as plaintext.
			try {
				// 暗号化 (ユーザー名の暗号化に失敗した場合は両方とも平文のまま)
				u = encrypt(seed, user);
				try {
					p = encrypt(seed, pass);
				} catch (Exception e) {
					p = pass;
				}
			} catch (Exception e) {
				u = user;
				p = pass;
			}

			// 認証情報を上書き
			StringBuffer sql = new StringBuffer();

			sql.append("UPDATE ").append("AuthInfo").append(" SET ");
			sql.append("auth_zen").append("=?,");
			sql.append("auth_koulin").append("=?");
			sql.append(" WHERE ").append("auth_id").append("=").append(id);

			// A null user or pass throws on getBytes, and the outer catch returns false.
			execSQL(sql, new Object[] {
					u.getBytes(),
					p.getBytes()
			});

			b = true;
		} catch (Exception e) {
			;
		}
		return b;
	}

	//認証情報チャンネルID更新
	public boolean updateChannel(String tag, int ct,int cid) {
		boolean b = false;

		AuthInfo ai = get(tag);
		if (ai != null) {
			try {
				// チャンネル情報を上書き
				StringBuffer sql = new StringBuffer();

				sql.append("UPDATE ").append("AuthInfo").append(" SET ");
				sql.append("auth_reserve1").append("=").append(ct).append(",");
				sql.append("auth_reserve2").append("=").append(cid);
				sql.append(" WHERE ").append("auth_tag").append("='").append(DBUtil.convertQuote(tag)).append("'");

				execSQL(sql);
				b = true;
			} catch (Exception e) {
				;
			}
		} else {
			// A tag with no row counts as success, because there is nothing to update.
			b = true;
		}
		return b;
	}
}
