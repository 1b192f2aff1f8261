/*
 * JPA entity of one device setting, stored as text; a device's options are the rows that share its
 * id and type.
 */
package com.zk.adms.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One option (name and value) of a device.
 */
@Entity
public class AdmsDeviceOption {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	/** 1 for the options of a device */
	private Short type;
	/**
	 * The id of the owning AdmsDevice row; deleting the device deletes these rows first.
	 */
	private Integer devId;
	/**
	 * The option name as the device sent it, such as ~DeviceName; updates match rows on devId,
	 * type and name.
	 */
	private String name;
	// VALUE is a keyword of H2
	@Column(name = "option_value", length = 4000)
	private String value;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Short getType() {
		return type;
	}

	public void setType(Short type) {
		this.type = type;
	}

	public Integer getDevId() {
		return devId;
	}

	public void setDevId(Integer devId) {
		this.devId = devId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
