/*
 * Abstract base for formula evaluators, holding public error, position, precedence, result-type,
 * flag and depth state that subclasses set.
 */
package formula;

import session.ClientSession;
import util.SessionHolder;

public abstract class FormulaEvaluator
{
	public int errorCode;
	public int startPosition;
	public int endPosition;
	public int precedence;
	public int resultType;
	public int flags;
	public int depth;
	
	/**
	 * These explicit zeros match Java's field defaults; errorCode and both positions also start at
	 * 0.
	 */
	public FormulaEvaluator() {
		this.precedence = 0;
		this.resultType = 0;
		this.flags = 0;
		this.depth = 0;
	}
	
	public abstract int evaluate(final ClientSession session, final SessionHolder answer) throws Exception;
	
	public abstract int evaluateCoerced(final ClientSession session, final SessionHolder answer, final boolean strict) throws Exception;
}
