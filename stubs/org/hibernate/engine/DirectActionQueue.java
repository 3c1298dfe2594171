// Stands in for the patched Hibernate's org.hibernate.engine.DirectActionQueue, which stock Hibernate 3.6.10.Final lacks; only the member COSE uses.
package org.hibernate.engine;

/**
 * A queue of direct (non-ActionQueue) updates kept per session. The flush listeners run it with
 * {@code isCommit=false} after the stock executions; the commit runs it with {@code isCommit=true}.
 */
public interface DirectActionQueue {

	void execute(SessionImplementor session, boolean isCommit);
}
