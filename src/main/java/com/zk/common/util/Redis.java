/*
 * Keeps one shared pool of Jedis connections, created on first use from adms.redis.host and
 * adms.redis.port, behind thin wrappers for the string, list, set and hash commands used here.
 * Each wrapper borrows a connection for one command and gives it back when its try block ends, so
 * no connection is held between calls. getJson and setJson store JSON objects as string values.
 */
package com.zk.common.util;

import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The Redis server of adms.properties (adms.redis.host, adms.redis.port), through a Jedis pool.
 */
public class Redis {
	private static Redis instance;
	private final JedisPool pool;

	private Redis() {
		// The port is trimmed before parsing, so trailing spaces in the settings file are
		// accepted; a missing port setting fails here.
		pool = new JedisPool(PropertiesUtil.getValue("adms.redis.host"),
				Integer.parseInt(PropertiesUtil.getValue("adms.redis.port").trim()));
	}

	/**
	 * Synchronized so that concurrent first calls share one pool.
	 */
	public static synchronized Redis getInstance() {
		if (instance == null) {
			instance = new Redis();
		}
		return instance;
	}

	public boolean exists(String key) {
		// Closing a pooled Jedis returns it to the pool.
		try (Jedis jedis = pool.getResource()) {
			return jedis.exists(key);
		}
	}

	public String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public String set(String key, String value) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.set(key, value);
		}
	}

	public long del(String... keys) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.del(keys);
		}
	}

	public long expire(String key, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.expire(key, seconds);
		}
	}

	/** The JSON stored under the key, or null when the key is missing. */
	public JSONObject getJson(String key) throws JSONException {
		String value = get(key);
		return value == null ? null : new JSONObject(value);
	}

	public String setJson(String key, JSONObject json) {
		return set(key, json.toString());
	}

	public boolean rpush(String key, String value) {
		try (Jedis jedis = pool.getResource()) {
			// RPUSH answers the new length, which is at least 1 after a push, so true means the
			// value was appended; errors surface as exceptions.
			return jedis.rpush(key, value) > 0;
		}
	}

	public long lpush(String key, String value) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lpush(key, value);
		}
	}

	public String lpop(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lpop(key);
		}
	}

	/** Waits up to timeout seconds for the head of the list; null when none came. */
	public String blpop(int timeout, String key) {
		try (Jedis jedis = pool.getResource()) {
			List<String> keyAndValue = jedis.blpop(timeout, key);
			// BLPOP answers a pair of key and value, or null on timeout; only the value is kept.
			return keyAndValue == null ? null : keyAndValue.get(1);
		}
	}

	public List<String> lrange(String key) {
		// The range 0 to -1 spans the whole list.
		return lrange(key, 0, -1);
	}

	public List<String> lrange(String key, long start, long end) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lrange(key, start, end);
		}
	}

	public long llenKey(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.llen(key);
		}
	}

	public long lrem(String key, long count, String value) {
		try (Jedis jedis = pool.getResource()) {
			// A count of 0 removes every equal value; a positive count removes that many from the
			// head and a negative one that many from the tail.
			return jedis.lrem(key, count, value);
		}
	}

	public long sadd(String key, String... members) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.sadd(key, members);
		}
	}

	public long srem(String key, String... members) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.srem(key, members);
		}
	}

	public Set<String> smembers(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.smembers(key);
		}
	}

	public String getFromHash(String key, String field) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hget(key, field);
		}
	}

	public long setValueToHash(String key, String field, String value) {
		try (Jedis jedis = pool.getResource()) {
			// Returns 1 for a new field and 0 when an existing field was overwritten.
			return jedis.hset(key, field, value);
		}
	}

	public long delFromHash(String key, String field) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hdel(key, field);
		}
	}
}
