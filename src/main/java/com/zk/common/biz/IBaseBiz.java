package com.zk.common.biz;

import java.io.Serializable;
import java.util.List;

public interface IBaseBiz {

	List<?> find(String hql);

	Object get(Class<?> entityClass, Serializable id);

	/** The one entity whose two named properties equal the values, or null. */
	Object get(Class<?> entityClass, String firstName, String secondName, Object[] values);

	void update(Object entity);
}
