/*
 * Holds one string value per app type and key for the annotated storage layer; @Entity names
 * AppType and Key as the composite primary key, matching the getter names without their get
 * prefix.
 */
package com.quararex.tuita.model;

import com.quararex.storage.db.annotation.Entity;
import com.quararex.storage.db.annotation.Field;
import com.quararex.storage.db.annotation.PrimaryKey;

//应用全局信息
@Entity(primaryKey = @PrimaryKey(fields = {"AppType", "Key" }))
public class AppSetInfo {
	
	String mAppType;
	
	String mKey;
	
	String mValue;
	
	// The @Field indices sit on the getters and run 0 to 2, the two key parts before the value.
	@Field(index=0)
	public String getAppType() {
		return mAppType;
	}
	public void setAppType(String AppType) {
		this.mAppType = AppType;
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
