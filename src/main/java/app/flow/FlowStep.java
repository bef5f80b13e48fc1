package app.flow;

import app.definition.Pair2;
import formula.Formula;

import java.util.List;

/**
 * 	<p>Public simple class that contains an attributes the step has.</p> 
 */
public class FlowStep {
    
    /**
     * <ul>
     * 	<li> Step text
     * </ul>
     */    
    public String text;

    /**  
     * <ul>
     * 	<li> Step target
     * </ul>
     */
    public String target;

    /**  
     * <ul>
     * 	<li> Step formula
     * </ul>
     */
    public Formula formula;
    
    /**  
     * <ul>
     * 	<li> Step connector
     * </ul>
     */
    public Pair2 connector;
    
    /**  
     * <ul>
     * 	<li> Step id
     * </ul>
     */
    public int id = 0;
    
    /**  
     * <ul>
     * 	<li> Comment
     * </ul>
     */
    public String comment;

    /**
     * Linear search that returns the first step with this id, or null. Steps never given an id
     * keep 0, so findById(steps, 0) matches the first of them.
     */
    public static FlowStep findById(List<FlowStep> steps, int id) {
        for (int i = 0; i < steps.size(); i++) {
            FlowStep step = steps.get(i);
            if (step.id == id) {
                return step;
            }
        }
        
        return null;
    }
}
