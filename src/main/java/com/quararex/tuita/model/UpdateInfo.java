/*
 * Records a version string, the @Entity primary key, with a Boolean ignore value as one row of the
 * annotated storage layer.
 */
package com.quararex.tuita.model;

import com.quararex.storage.db.annotation.Entity;
import com.quararex.storage.db.annotation.Field;
import com.quararex.storage.db.annotation.PrimaryKey;

@Entity(primaryKey = @PrimaryKey(fields = "Version"))
public class UpdateInfo {

	//version value
   String mVersion;
    
   /**
    * Boxed Boolean, so an unset value stays null rather than false.
    */
   Boolean mIgnore;
   
    @Field(index=0)
	public String getVersion() {
		return mVersion;
	}
	public void setVersion(String version) {
		this.mVersion = version;
	}
	@Field(index=1)
	public Boolean getIgnore() {
		return mIgnore;
	}
	public void setIgnore(Boolean ignore) {
		this.mIgnore = ignore;
	}
	
}
