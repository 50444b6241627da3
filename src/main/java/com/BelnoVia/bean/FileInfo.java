/*
 * ORMLite entity for table tb_file, one row per file keyed by a string id, with two flags
 * recording whether that file has been uploaded and whether it has been downloaded.
 */
package com.BelnoVia.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_file")
public class FileInfo {
	
    /**
     * Equals the default column name ORMLite gives the id field, so queries can filter on the key
     * with it.
     */
    public static final String COLUMN_NAME_ID = "id";    

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "isUpLoaded")
    private boolean isUpLoaded;

    @DatabaseField(columnName = "isDownLoaded")
    private boolean isDownLoaded;
    
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public boolean isUpLoaded() {
		return isUpLoaded;
	}
	
	public void setUpLoaded(boolean isUpLoaded) {
		this.isUpLoaded = isUpLoaded;
	}
	
	public boolean isDownLoaded() {
		return isDownLoaded;
	}
	
	public void setDownLoaded(boolean isDownLoaded) {
		this.isDownLoaded = isDownLoaded;
	}
	
}
