/*
 * Runs each database call as a unit. execute opens a new session, starts a transaction, runs the
 * work, commits, and always closes the session; the public methods are thin wrappers around it.
 * Returned entities outlive their closed session, so changes to them are stored only through
 * update or save.
 */
package com.zk.common.biz;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Database access through the Hibernate session factory; each call runs in a transaction of its own.
 */
@Service("baseBiz")
public class BaseBiz implements IBaseBiz {

	protected interface Work<T> {
		T run(Session session) throws Exception;
	}

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Any exception rolls the transaction back; checked exceptions come out wrapped in
	 * IllegalStateException, and runtime ones come out unchanged.
	 */
	protected <T> T execute(Work<T> work) {
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			T result = work.run(session);
			tx.commit();
			return result;
		} catch (Exception e) {
			tx.rollback();
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		} finally {
			session.close();
		}
	}

	@Override
	public List<?> find(String hql) {
		return execute(session -> session.createQuery(hql).list());
	}

	@Override
	public Object get(Class<?> entityClass, Serializable id) {
		return execute(session -> session.get(entityClass, id));
	}

	@Override
	public Object get(Class<?> entityClass, String firstName, String secondName, Object[] values) {
		// The property names are joined into the HQL as text, so they must be entity property
		// names; only the values are bound as parameters.
		String hql = "from " + entityClass.getName() + " where " + firstName + " = :first and " + secondName + " = :second";
		return execute(session -> session.createQuery(hql).setParameter("first", values[0])
				.setParameter("second", values[1]).setMaxResults(1).uniqueResult());
	}

	@Override
	public void update(Object entity) {
		execute(session -> {
			session.update(entity);
			return null;
		});
	}

	public Serializable save(Object entity) {
		// Returns the generated id.
		return execute(session -> session.save(entity));
	}
}
