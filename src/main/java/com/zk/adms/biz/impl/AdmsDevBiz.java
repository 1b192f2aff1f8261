package com.zk.adms.biz.impl;

import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.common.biz.BaseBiz;

import java.util.Iterator;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Session;
import org.springframework.stereotype.Service;

/**
 * The push devices of the database and their options.
 */
@Service("admsDevBiz")
public class AdmsDevBiz extends BaseBiz {
	/** the option type of a device's own options */
	public static final Short DEV_OPTION_TYPE = 1;

	/**
	 * Stores the device of optJson (SN, DeviceType) as an enabled push device, with one option row
	 * per key, in place of a device stored under that sn.
	 */
	public boolean addDev(JSONObject optJson) {
		return execute(session -> {
			String sn = optJson.getString("SN");
			deleteDev(session, sn);
			AdmsDevice dev = new AdmsDevice();
			dev.setSn(sn);
			dev.setModule(optJson.getString("DeviceType"));
			dev.setCommType((short) 3);
			dev.setEnabled(true);
			session.save(dev);
			Iterator<?> names = optJson.keys();
			while (names.hasNext()) {
				String name = names.next().toString();
				saveOption(session, dev.getId(), name, optJson.get(name));
			}
			return true;
		});
	}

	public boolean delDev(String sn) {
		return execute(session -> deleteDev(session, sn) > 0);
	}

	public boolean enableOrDisableDev(boolean enabled, String sn) {
		return execute(session -> session.createQuery("update AdmsDevice d set d.enabled = :enabled where d.sn = :sn")
				.setParameter("enabled", enabled).setParameter("sn", sn).executeUpdate() > 0);
	}

	/**
	 * Puts the options (each element a JSONObject of option name to value) into devInfoJson and the
	 * device's option rows.
	 */
	public boolean modDevOption(JSONArray options, JSONObject devInfoJson, String sn) {
		return execute(session -> {
			AdmsDevice dev = session.createQuery("from AdmsDevice d where d.sn = :sn", AdmsDevice.class)
					.setParameter("sn", sn).setMaxResults(1).uniqueResult();
			if (dev == null) {
				return false;
			}
			for (int i = 0; i < options.length(); i++) {
				JSONObject option = options.getJSONObject(i);
				Iterator<?> names = option.keys();
				while (names.hasNext()) {
					String name = names.next().toString();
					devInfoJson.put(name, option.get(name));
					int updated = session.createQuery("update AdmsDeviceOption o set o.value = :value"
							+ " where o.devId = :devId and o.type = :type and o.name = :name")
							.setParameter("value", String.valueOf(option.get(name))).setParameter("devId", dev.getId())
							.setParameter("type", DEV_OPTION_TYPE).setParameter("name", name).executeUpdate();
					if (updated == 0) {
						saveOption(session, dev.getId(), name, option.get(name));
					}
				}
			}
			return true;
		});
	}

	private int deleteDev(Session session, String sn) {
		session.createQuery("delete from AdmsDeviceOption o where o.devId in (select d.id from AdmsDevice d where d.sn = :sn)")
				.setParameter("sn", sn).executeUpdate();
		return session.createQuery("delete from AdmsDevice d where d.sn = :sn").setParameter("sn", sn).executeUpdate();
	}

	private void saveOption(Session session, Integer devId, String name, Object value) {
		AdmsDeviceOption option = new AdmsDeviceOption();
		option.setType(DEV_OPTION_TYPE);
		option.setDevId(devId);
		option.setName(name);
		option.setValue(String.valueOf(value));
		session.save(option);
	}
}
