/*
 * A Book2 subclass, built with super(-8), that carries start and end integers through plain
 * getters and setters.
 */
package unnamed;

public final class RangeItem extends Book2 {
    int start;
    int end;
	
	public RangeItem(int type) {
        super(-8);
	}

	public final void setEnd(int end) {
		this.end = end;
	}

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }

	public final void setStart(int start) {
		this.start = start;		
	}
	
	
}
