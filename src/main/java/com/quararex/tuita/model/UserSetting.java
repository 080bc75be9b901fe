/*
 * Stores one string setting per account and key, with @Entity naming Account and Key as the
 * composite primary key. It has the same layout as UserCache but is a separate entity.
 */
package com.quararex.tuita.model;

import com.quararex.storage.db.annotation.Entity;
import com.quararex.storage.db.annotation.Field;
import com.quararex.storage.db.annotation.PrimaryKey;

@Entity(primaryKey = @PrimaryKey(fields = {"Account", "Key"}))
public class UserSetting {

	String mAccount;
	
    String mKey;
    
    String mValue;

	// The indices 0 to 2 put the two key parts before the value.
	@Field(index=0)
	public String getAccount() {
		return mAccount;
	}
	public void setAccount(String account) {
		this.mAccount = account;
	}
	@Field(index=1)
	public String getKey() {
		return mKey;
	}
	public void setKey(String key) {
		this.mKey = key;
	}
	@Field(index=2)
	public String getValue() {
		return mValue;
	}
	public void setValue(String value) {
		this.mValue = value;
	}
	
}
