/*
 * Holds two final references; equals compares both slots through UserAction.areEqual, and hashCode
 * XORs the element hashes with null counted as 0.
 */
package collections;

import flow.UserAction;

public class Pair2<F, S> {
    public final F first;
    public final S second;

    public Pair2(F argF, S argS) {
        this.first = argF;
        this.second = argS;
    }
    
    @Override
    public boolean equals(Object obj) {
    	if(!(obj instanceof Pair2<?, ?>))
    		return false;
    	Pair2<?, ?> p2 = (Pair2<?, ?>)obj;
    	return UserAction.areEqual(p2.first, this.first) && UserAction.areEqual(p2.second, this.second);
    }
    
    @Override
    public int hashCode() {
    	int firstHash = 0;
    	if(this.first != null)
    		firstHash = this.first.hashCode();
    	int secondHash = 0;
    	if(this.second != null)
    		secondHash = this.second.hashCode();
    	// XOR is symmetric, so (a, b) and (b, a) share a hash, and a pair of two equal values
    	// hashes to 0.
    	return firstHash ^ secondHash;
    }

    public String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
