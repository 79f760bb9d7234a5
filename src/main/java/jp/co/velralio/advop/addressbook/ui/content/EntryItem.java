/*
 * Holds one address-book entry for a list row, with all its data fixed at construction. The one
 * mutable part is a selection flag, which EntryArrayAdapter reads on every redraw to highlight the
 * row.
 */
package jp.co.velralio.advop.addressbook.ui.content;

public class EntryItem {
	private final  long    mEntryId;
	private final  String  mRegistrationNumber;
	private final  String  mName;
	private final  boolean mIsGroupMember;
	private final  boolean mIsSecure;
	private final  boolean mIsH261;

	/**
	 * The only non-final field; the owner of the list sets it when the row is picked.
	 */
	private        boolean mIsSelected;

	/**
	 * エントリーのアイテムクラス
	 */
	public EntryItem(String entryId, String num, String name, boolean isGroupMember, boolean isSecure, boolean isH261) {
		// Throws NumberFormatException if the id is not a decimal long.
		mEntryId            = Long.parseLong(entryId);
		// An empty number stays empty; any other value is parsed and zero-padded to six digits, so
		// "42" becomes "000042", and a non-numeric value throws.
		mRegistrationNumber = "".equals(num) ? "" : String.format("%06d", Integer.parseInt(num));
		mName               = name;
		mIsGroupMember      = isGroupMember;
		mIsSecure           = isSecure;
		mIsH261             = isH261;
	}

	/**
	 * ユーザー選択状態の設定
	 * 
	 * @param isSelected 選択フラグ
	 */
	public void setSelected(boolean isSelected) {
		this.mIsSelected = isSelected;
	}

	/**
	 * ユーザー選択状態の取得
	 * 
	 * @return 選択フラグ
	 */
	public boolean isSelected() {
		return mIsSelected;
	}

	/**
	 * エントリーIDの取得
	 * 
	 * @return エントリーID
	 */
	public long getEntryId() {
		return mEntryId;
	}

	/**
	 * 登録番号の取得
	 * 
	 * @return 登録番号
	 */
	public String getRegistrationNumber() {
		return mRegistrationNumber;
	}

	/**
	 * 名称の取得
	 * 
	 * @return 名称
	 */
	public String getName() {
		return mName;
	}

	/**
	 * グループメンバーフラグの取得
	 * 
	 * @return グループメンバーフラグ
	 */
	public boolean isGroupMember() {
		return mIsGroupMember;
	}

	/**
	 * 暗号化フラグの取得
	 * 
	 * @return 暗号化フラグ
	 */
	public boolean isSecure() {
		return mIsSecure;
	}

}
