/*
 * ORMLite entity for table tb_msg, also Serializable, that stores one message per string id with
 * its owner's id, name, icon and sex, an object id, refuse and accept flags, a status, content, a
 * type and a created value. Fields without @DatabaseField are held only in memory and are not
 * stored by ORMLite. Several accessors use names that differ from their columns, such as getMsg
 * for content, getSex for owner_sex and getObjectID for object_id.
 */
package com.BelnoVia.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tb_msg")
public class MessageBean implements Serializable{

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "owner_id")
    private String owner_id;
    
    @DatabaseField(columnName = "owner_name")
    private String owner_name;
    
    @DatabaseField(columnName = "owner_icon")
    private String owner_icon;
    
    @DatabaseField(columnName = "owner_sex")
    private int owner_sex;

    /**
     * object_id is the column MessageInfoDao.deletedByObjectID filters on.
     */
    @DatabaseField(columnName = "object_id")
    private String object_id;
    
    @DatabaseField(columnName = "isRefuse")
    private boolean isRefuse;
    
    @DatabaseField(columnName = "isAccept")
    private boolean isAccept;

    @DatabaseField(columnName = "status")
    private int status;

    @DatabaseField(columnName = "content")
    private String content;
    
    /**
     * type is the column MessageInfoDao groups by when reading, treating 1 with 2 and 3 with 4
     * together.
     */
    @DatabaseField(columnName = "type")
    private int type;
    
    /**
     * created is the value MessageInfoDao sorts on.
     */
    @DatabaseField(columnName = "created")
    private long created;
    
    private int action;
    private int position;
    private boolean letterType;
    private boolean isLoading;
    private boolean isNew;

    public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public boolean isLetterType() {
		return letterType;
	}

	public void setLetterType(boolean letterType) {
		this.letterType = letterType;
	}

	public boolean isRefuse() {
		return isRefuse;
	}

	public void setRefuse(boolean isRefuse) {
		this.isRefuse = isRefuse;
	}

	public String getObjectID() {
		return object_id;
	}

	public void setObjectID(String object_id) {
		this.object_id = object_id;
	}

	public boolean isAccept() {
		return isAccept;
	}

	public void setAccept(boolean isAccept) {
		this.isAccept = isAccept;
	}

    public int getSex() {
        return owner_sex;
    }

    public void setSex(int owner_sex) {
        this.owner_sex = owner_sex;
    }
	
	public String getName() {
		return owner_name;
	}
	
	public void setName(String owner_name) {
		this.owner_name = owner_name;
	}
	
	public String getIcon() {
		return owner_icon;
	}
	
	public void setIcon(String owner_icon) {
		this.owner_icon = owner_icon;
	}

    public String getId() {
        return id;
    }

    /**
     * Takes an int and stores its decimal text as the key, e.g. 42 becomes "42", while getId
     * returns that String.
     */
    public void setId(int id) {
        this.id = id+"";
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return content;
    }

    public void setMsg(String msg) {
        this.content = msg;
    }
    
}
