/*
 * Lists a device's option rows of one option type in a transaction of its own; an unknown device
 * or type gives an empty list.
 */
package com.zk.adms.biz.impl;

import com.zk.adms.biz.IAdmsDeviceOptionBiz;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.common.biz.BaseBiz;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("admsDeviceOptionBiz")
public class AdmsDeviceOptionBiz extends BaseBiz implements IAdmsDeviceOptionBiz {

	@Override
	public List<AdmsDeviceOption> getOptionsByTypeAndId(short type, Integer devId) {
		return execute(session -> session
				.createQuery("from AdmsDeviceOption o where o.type = :type and o.devId = :devId", AdmsDeviceOption.class)
				.setParameter("type", type).setParameter("devId", devId).list());
	}
}
