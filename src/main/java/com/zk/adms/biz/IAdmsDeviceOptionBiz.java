/*
 * Reads the option rows of a device for one option type.
 */
package com.zk.adms.biz;

import com.zk.adms.entity.AdmsDeviceOption;

import java.util.List;

public interface IAdmsDeviceOptionBiz {

	List<AdmsDeviceOption> getOptionsByTypeAndId(short type, Integer devId);
}
