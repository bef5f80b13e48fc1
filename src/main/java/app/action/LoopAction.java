package app.action;

import android.os.SystemClock;

import app.core.ApplicationContext;
import app.datasource.DataSource;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Repeats its children while a datasource row range, an index range, or an lhs/rhs/operator
 * condition holds. Each iteration starts after every child of the previous one completes.
 */
public class LoopAction extends Action
{
	public LoopAction(ActionManager actionManager, Action parent, Map<String, String> attributes)
	{
		super(actionManager, parent, attributes);
	}

	/**
	 * Number of children still pending in the current iteration.  It is decremented
	 * each time a child finishes; once it reaches zero, the loop runs again.
	 */
	private Integer pendingCount;

	/**
	 * For index loops, this stores the from and to values.
	 */
	private BigDecimal fromValue, toValue;
	
	/**
	 * After each iteration, counter advances by step, which defaults to 1.
	 */
	private BigDecimal counter, step;

	boolean running = false;

	/**
	 * The datasource named by the "datasource" property, if one is used.
	 */
	private DataSource datasourceResult = null;

	/**
	 * Holds the values in the current row of the datasource, return by the provider.
	 */
	private Map<String, String> rowValues;

	/**
	 * Bounds are inclusive in either direction, so from 10 to 1 accepts counters 10 down to 1.
	 */
	private boolean isInRange(BigDecimal counter, BigDecimal fromValue, BigDecimal toValue)
	{
		// The reference checks match the ZERO constant assigned for datasource loops. An empty
		// datasource with a counter of 0 gives 0, 0, 0 and runs no iterations instead of one.
		if(counter == BigDecimal.ZERO && fromValue == BigDecimal.ZERO && (toValue == BigDecimal.ZERO || toValue.equals(BigDecimal.ZERO)))
		{
			return false;
		}
		else
		{
			if (counter.compareTo(fromValue) >= 0 && counter.compareTo(toValue) <= 0)
				return true;

			// Descending range, e.g. from 5 to 1 with counter 3.
			return counter.compareTo(fromValue) <= 0 && counter.compareTo(toValue) >= 0;
		}
	}

	/**
	 * Evaluates the condition of the loop and runs the children if it is met;
	 * otherwise the action completes.
	 */
	private void runLoop()
	{
		if (this.evaluateCondition())
		{
			// Set before the children run so onActionComplete can count down to the next
			// iteration.
			this.pendingCount = this.children.size();
			this.runChildrenWith(this.container, this.rowValues);
		}
		else
			this.complete(this.container);
	}

	@Override
	public void execute(WireContainer container)
	{
		// Stored because later iterations are started from onActionComplete.
		this.container = container;
		boolean conditional = this.hasAll("lhs", "rhs", "operator");
		boolean iter = this.hasAll("index", "from", "to");
		boolean datasource = this.hasProperty("datasource");

		// The loop requires either the lhs, rhs, and operator attributes, an index (to, from)
		// or the datasource attribute in order to be executed.
		if (conditional || iter || datasource)
		{
			// If the datasource attribute is specified, then load it and determine the
			// from and to values to be the number of results in the datasource.
			if (this.hasProperty("datasource"))
			{
				this.datasourceResult = this.getRootContainer().getDataSourceByName(this.getProperty("datasource"));

				// If no datasource with the given name can be found, that is an error and through a loop error and
				// leave.
				if (this.datasourceResult == null)
				{
					Logger.errorFormat("Loop", "Couldn't find datasource `%s` specified in loop `datasource` attribute.", this.getProperty("datasource"));
					this.complete(container);

					return;
				}

				// Initialize the loop counter, from, and to values based on the returned data, by setting the start to zero and end to
				// the number of rows.
				this.fromValue = BigDecimal.ZERO;
				// Example: 3 rows give a range of 0 to 3. A numeric `index` replaces the starting
				// counter.
				this.toValue = new BigDecimal(this.datasourceResult.getProvider().getResultCount());
				this.counter = BigDecimal.ONE;

				if(this.getProperties().contains("index") && this.getProperties().isNumber("index", container))
					this.counter = this.getProperties().getDecimal("index", container);

				this.step = BigDecimal.ONE;

				if(this.getProperties().contains("step") && this.getProperties().isNumber("step", this.container))
				{
					this.step= this.getProperties().getDecimal("step", this.container);
				}
			}

			// In the case of the index-to-from loop, it is necessary to assign the
			// initial value of the index parameter to the value in the from property
			// before the loop is run, so that subsequent iterations can compare the
			// value to the set limits.
			else if (this.hasProperty("index"))
			{
				// A missing `to` leaves the upper bound at 0.
				this.toValue = BigDecimal.ZERO;

				if (this.hasProperty("to"))
				{
					if(!this.getProperties().isNumber("to", container))
					{
						Logger.errorFormat("Loop", "Invalid `to` attribute value in loop tag: %s.", this.getProperty("to"));
						this.complete(container);
						return;
					}

					this.toValue = this.getProperties().getDecimal("to", container);

					// If the `to` attribute is larger than the number of records in the datasource, throw a warning and then resolve it to
					// be less than or equal to the datasource.
					if (this.datasourceResult != null && this.toValue.compareTo(BigDecimal.valueOf(this.datasourceResult.getProvider().getResultCount())) > 0)
					{
						Logger.warn("Loop",
							"Tried to set the `to` attribute of loop to %s, but the datasource's result count is %s.");

						this.toValue = new BigDecimal(this.datasourceResult.getProvider().getResultCount());
					}
				}

				if (this.hasProperty("from"))
				{
					if(!this.getProperties().isNumber("from", container))
					{
						Logger.errorFormat("Loop", "Invalid `from` attribute value in loop tag: %s.", this.getProperty("from"));
						this.complete(container);
						return;
					}

					this.fromValue = this.getProperties().getDecimal("from", container);

					// If the datasource is in use, then check that the `from` attribute is at least 1 and if not assign it a value of 1.
					if (this.datasourceResult != null && this.fromValue.compareTo(BigDecimal.ONE) < 0)
					{
						Logger.warn("Loop", "Tried to set the `from` attribute to a value less than one for a datasource loop.");
						this.fromValue = BigDecimal.ONE;
					}
				}

				this.step = BigDecimal.ONE;

				if(this.getProperties().contains("step") && this.getProperties().isNumber("step", container))
				{
					this.step= this.getProperties().getDecimal("step", container);
				}

				this.counter = this.fromValue;
				// The index variable holds `from` before the first iteration, so children see the
				// starting value.
				ApplicationContext.getInstance().getContainer().getPropertyManager().assign(this.getProperty("index"), this.fromValue.toString(), container);
			}

			// Run the loop once the from and to values have been calculated.
			this.runLoop();
		}
		else
		{
			Logger.warn("Loop", "The `loop` tag requires either the lhs, rhs, and operator attributes (for a while loop), or the index, from, and to attributes (for a counting loop).");
			this.complete(container);
		}
	}

	/**
	 * Checks whether the index, from, and to attributes have been used.  If they
	 * have, then the index counter is compared to the condition.  If not, then the
	 * condition is evaluated using the default evaluator.
	 * @see app.action.Action#evaluateCondition()
	 */
	@Override
	public boolean evaluateCondition()
	{
		try
		{
			// If a datasource has been specified, the row at the 'counter' index is
			// fetched and then the condition evaluated.
			if (this.hasAny("datasource"))
			{
				// Counter n reads row n-1, e.g. counter 1 reads row 0. A fractional counter such
				// as 1.5 throws here and ends the loop.
				int rowIndex = this.counter.intValueExact() - 1;

				// Pass the row index to the provider and then collect the variables in the row.
				this.rowValues = this.datasourceResult.getProvider().getItemInfo(rowIndex);

				return this.isInRange(this.counter, this.fromValue, this.toValue);
			}

			if (this.hasProperty("index"))
			{
				return this.isInRange(this.counter, this.fromValue, this.toValue);
			}
		}
		catch (Exception e)
		{
			Logger.errorFormat("Loop", "Error in checking if the loop will run: %s", e.getMessage());
			// Any exception ends the loop, because runLoop then completes the action.
			return false;
		}

		// Conditional loops fall through to the lhs/rhs/operator evaluation.
		return super.evaluateCondition();
	}

	@Override
	public void onActionComplete(Action child)
	{
		// Once all the children are done, trigger the loop condition to run again.
		Integer pendingCount;

		synchronized(this)
		{
			// The decremented value is copied to a local so the check below uses this call's
			// result.
			pendingCount = --this.pendingCount;
		}

		if (pendingCount == 0)
		{
			// In the case of a datasource loop, the counter is incremented and the data for the
			// row is fetched in the call to evaluateCondition.
			if (this.hasProperty("datasource") || this.hasProperty("index"))
			{
				// Example: from 1 to 10 with step 3 runs 1, 4, 7 and 10, then stops at 13.
				this.counter = this.counter.add(this.step);

				if(this.hasProperty("index")){
					ApplicationContext.getInstance().getContainer().getPropertyManager().assign(this.getProperty("index"), this.counter.toString(), container);
					Logger.infoFormat("Loop", "Assigned counter variable %s to %s.", this.getProperty("index"), this.counter.toString());
				}
			}

			// Sleep for a certain number of milliseconds to throttle the speed at which
			// the loop runs.
			if (this.delay > 0)
				SystemClock.sleep(this.delay);

			this.runLoop();
		}
		else
		{
			if (this.sequential)
				this.runChild(this.children.size() - this.pendingCount, this.container, this.rowValues);
		}
	}
}
