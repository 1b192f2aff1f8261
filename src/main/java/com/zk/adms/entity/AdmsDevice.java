/*
 * JPA entity of one registered device, looked up by sn; its generated id keys its AdmsDeviceOption
 * rows.
 */
package com.zk.adms.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A device known to the server.
 */
@Entity
public class AdmsDevice {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	/**
	 * The device serial number; AdmsDevBiz deletes any earlier row with the same sn before storing
	 * a new one.
	 */
	private String sn;
	/**
	 * The device type, such as acc, att or pos.
	 */
	private String module;
	/** 3 for a push device, other values for pull devices */
	private Short commType;
	private Boolean enabled;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public Short getCommType() {
		return commType;
	}

	public void setCommType(Short commType) {
		this.commType = commType;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
